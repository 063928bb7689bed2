/*
 * Robolectric tests of scheduled notifications. Scheduling sets one alarm at the notification's
 * fire time and makes the notification visible to the GetNotification function. Handing the
 * alarm's broadcast to the publisher posts a notification whose tap intent carries it, and removes
 * it from the schedule. A broadcast for a notification that was never scheduled posts nothing.
 */
package cynelia.com.occasio.notification

import android.app.AlarmManager
import android.app.NotificationManager
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.io.types.data.individual.Bool
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.notification.schedule.ScheduledNotification
import cynelia.com.occasio.notification.schedule.ScheduledNotificationPublisher
import cynelia.com.occasio.scream.functions.notifications.GetNotification
import cynelia.com.occasio.update_notifications.IUpdatables
import functions.FunctionRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scheduling.NotificationScheduler

@RunWith(RobolectricTestRunner::class)
class ScheduledNotificationTest {
    private val app = BaseOccasioApplication.getInstance()
    private val scheduler = NotificationScheduler.getInstance()
    private val notification = ScheduledNotification("parade", "Parade", "The parade starts in 10 minutes", 4_000_000_000_000L)

    @Test
    fun aScheduledNotificationsAlarmFiresItAndRemovesIt() {
        var updates = 0
        // Counts the updates sent by GetNotification's update manager; the test expects two across
        // scheduling and firing.
        GetNotification().updateManager.add(IUpdatables { updates++ })
        scheduler.schedule(notification)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(notification.fireAt, alarm.triggerAtTime)
        assertEquals(Bool(true), FunctionRegistry.run(GetNotification.TYPE, Text("parade")))

        // The broadcast intent saved in the alarm's pending intent is handed straight to the
        // publisher.
        val broadcast = shadowOf(alarm.operation).savedIntent
        ScheduledNotificationPublisher().onReceive(app, broadcast)

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Parade", shadowOf(posted).contentTitle)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("parade", tap.getParcelableExtra<Notification>(NotificationExtras.EXTRA_NOTIFICATION)!!.identifier)
        // Once fired, the notification is gone from the schedule, so the function gives null.
        assertNull(FunctionRegistry.run(GetNotification.TYPE, Text("parade")))
        assertEquals(2, updates)
    }

    @Test
    fun anUnknownNotificationIsDropped() {
        // Builds the publisher's intent for a notification that was never scheduled; the publisher
        // must post nothing for it.
        ScheduledNotificationPublisher().onReceive(app, shadowOf(ScheduledNotificationPublisher.createPendingIntent(notification)).savedIntent)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
