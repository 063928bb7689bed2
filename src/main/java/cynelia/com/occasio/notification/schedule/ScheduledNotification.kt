/*
 * Describes a notification to post later, parcelled so it can travel in an intent. fire first
 * makes sure the channel exists. It then posts the notification under the hash code of its
 * identifier. A tap opens MainActivity with a Notification that has the same identifier, title and
 * body. fireAt travels through the parcel, but fire does not read it.
 */
package cynelia.com.occasio.notification.schedule

import android.app.PendingIntent
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.notification.Notification
import cynelia.com.occasio.notification.NotificationExtras
import cynelia.com.occasio.notification.NotificationHub
import cynelia.com.occasio.ui.MainActivity

/**
 * A notification to be posted at a time (milliseconds since the epoch).
 */
class ScheduledNotification(val identifier: String, val title: String, val body: String, val fireAt: Long) : Parcelable {
    /** Tells one notification's alarm and posting apart from another's. */
    val requestCode: Int
        get() = identifier.hashCode()

    /** Posts it; a tap opens MainActivity with the notification. */
    fun fire() {
        // Uses the application context, so fire needs no context from its caller.
        val context = BaseOccasioApplication.getInstance()
        NotificationHub.getInstance().register(context)
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(NotificationExtras.EXTRA_NOTIFICATION, Notification(identifier, title, body))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The pending intent uses the same code as the notify id. FLAG_UPDATE_CURRENT puts this
        // intent's extras on an earlier pending intent with that code, so a re-posted identifier
        // opens with its newest text. Android 12 requires a mutability flag, hence FLAG_IMMUTABLE.
        val contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, NotificationHub.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Posting again with the same identifier replaces the earlier notification instead of
        // adding a second one.
        NotificationManagerCompat.from(context).notify(requestCode, notification)
    }

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeLong(fireAt)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ScheduledNotification> {
        override fun createFromParcel(parcel: Parcel) =
            ScheduledNotification(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readLong())

        override fun newArray(size: Int) = arrayOfNulls<ScheduledNotification>(size)
    }
}
