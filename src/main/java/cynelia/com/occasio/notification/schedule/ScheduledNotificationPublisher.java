package cynelia.com.occasio.notification.schedule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.logging.Logger;

import scheduling.NotificationScheduler;

import serialization.ParcelableSerializer;

/**
 * The Scheduled notification publisher
 */
public class ScheduledNotificationPublisher extends BroadcastReceiver {
    private final static String SCHEDULED_NOTIFICATION = "cynelia.com.occasio.notification.schedule.ScheduledNotificationPublisher.SCHEDULED_NOTIFICATION";

    /**
     * Create the Pending Intent
     *
     * @param  scheduledNotification  The scheduled notification
     * @return The Pending Intent
     */
    public static PendingIntent createPendingIntent(ScheduledNotification scheduledNotification) {
        final BaseOccasioApplication context = BaseOccasioApplication.getContext();

        Intent intent = new Intent(context, ScheduledNotificationPublisher.class);

        // The notification is stored as bytes and must be read back with
        // ScheduledNotification.CREATOR in onReceive.
        intent.putExtra(SCHEDULED_NOTIFICATION, ParcelableSerializer.toByteArray(scheduledNotification));

        // The request code keeps each notification's PendingIntent separate, since extras do not
        // count when Android compares intents. FLAG_CANCEL_CURRENT replaces an earlier
        // PendingIntent that has the same code, so rescheduling carries the new payload.
        return PendingIntent.getBroadcast(context, scheduledNotification.getRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    /**
     * Receives the Broadcast from BroadcastReceiver
     *
     * Check to see if schedules notification exists or not.
     *
     * @param  context Base context
     * @param  intent Intent with Parcelable payload containing Scheduled Notification information
     */
    public void onReceive(final Context context, Intent intent) {
        // Only a notification the scheduler still holds is fired and then removed. One removed
        // after its alarm was set is logged and dropped.
        ScheduledNotification scheduledNotification = ParcelableSerializer.fromByteArray(intent.getByteArrayExtra(SCHEDULED_NOTIFICATION), ScheduledNotification.CREATOR);

        // Fire the notification
        if (NotificationScheduler.getInstance().contains(scheduledNotification)) {
            // Send the triggered notification
            scheduledNotification.fire();
            // Remove it from the collection
            NotificationScheduler.getInstance().remove(scheduledNotification.getIdentifier());
            Logger.leaveBreadcrumb("Scheduled notification fired");
        } else {
            Log.e("ScheduledNotiPublisher", "Attempt to fire a notification that does not exist");
        }
    }
}
