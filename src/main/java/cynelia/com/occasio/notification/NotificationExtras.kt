package cynelia.com.occasio.notification

object NotificationExtras {
    /** The tapped Notification, in the intent that opens MainActivity. */
    const val EXTRA_NOTIFICATION = "cynelia.com.occasio.notification.EXTRA_NOTIFICATION"
}
