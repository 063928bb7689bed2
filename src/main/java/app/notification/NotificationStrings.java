package app.notification;

/**
 * Compile-time constants, so callers keep the value they were built with.
 * status_bar_notification_info_overflow must match the same field in SessionStrings.
 */
public abstract class NotificationStrings {

    public static final int status_bar_notification_info_overflow = 2131886513;

    public static final int call_notification_answer_action = 2131886141;

    public static final int call_notification_answer_video_action =
            2131886142;

    public static final int call_notification_decline_action = 2131886143;

    public static final int call_notification_hang_up_action = 2131886144;

    public static final int call_notification_incoming_text = 2131886145;

    public static final int call_notification_ongoing_text = 2131886146;

    public static final int call_notification_screening_text =
            2131886147;
}
