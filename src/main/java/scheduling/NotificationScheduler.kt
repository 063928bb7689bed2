/*
 * Stores each scheduled notification in private preferences as Base64 of its parcelled bytes,
 * keyed by identifier, and sets or cancels an alarm that fires its publisher's pending intent.
 * find decodes the stored entry, and contains and remove go through it. Each schedule, and each
 * remove that finds an entry, tells the update manager's dependents.
 */
package scheduling

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.util.Base64
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.notification.schedule.ScheduledNotification
import cynelia.com.occasio.notification.schedule.ScheduledNotificationPublisher
import cynelia.com.occasio.scream.nodes.UpdatingType
import cynelia.com.occasio.update_notifications.UpdateManager
import serialization.ParcelableSerializer

/**
 * Keeps the scheduled notifications in preferences, so that an alarm arriving in a new process
 * still finds its notification, and sets an alarm for each. Dependents are told of every change.
 */
class NotificationScheduler private constructor() : UpdatingType {
    private val updateManager = UpdateManager()

    private val context get() = BaseOccasioApplication.getInstance()
    private val preferences get() = context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)

    fun schedule(notification: ScheduledNotification) {
        val bytes = ParcelableSerializer.toByteArray(notification)
        // Storing under the identifier replaces any earlier notification with the same one; commit
        // writes synchronously before the alarm is set.
        preferences.edit().putString(notification.identifier, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        val pendingIntent = ScheduledNotificationPublisher.createPendingIntent(notification)
        // Exact alarms are used when permitted; otherwise the system may deliver the alarm later
        // than fireAt.
        if (canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.fireAt, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.fireAt, pendingIntent)
        }
        updateManager.notifyUpdatables()
    }

    fun find(identifier: String): ScheduledNotification? = preferences.getString(identifier, null)?.let {
        ParcelableSerializer.fromByteArray(Base64.decode(it, Base64.NO_WRAP), ScheduledNotification.CREATOR)
    }

    fun contains(notification: ScheduledNotification) = find(notification.identifier) != null

    fun remove(identifier: String) {
        // Nothing stored means nothing is cancelled and no dependent is told.
        val notification = find(identifier) ?: return
        alarmManager.cancel(ScheduledNotificationPublisher.createPendingIntent(notification))
        preferences.edit().remove(identifier).commit()
        updateManager.notifyUpdatables()
    }

    /**
     * Below Android 12 exact alarms need no permission, so only later versions ask the alarm
     * manager.
     */
    fun canScheduleExactAlarms() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    fun canScheduleAlarms() = canScheduleExactAlarms()

    override fun getUpdateManager() = updateManager

    companion object {
        private val instance = NotificationScheduler()

        @JvmStatic
        fun getInstance() = instance
    }
}
