/*
 * Holds only named int constants. The class is abstract and has no other members, so it cannot be
 * instantiated directly and serves only as a namespace. Each field is a static final int set from
 * a literal, so the compiler copies its value into every class that reads it. A changed value
 * therefore reaches those classes only when they are recompiled.
 */
package androidx.media3.session;

public abstract class SessionStrings {

    public static final int default_notification_channel_name = 2131886266;

    public static final int error_message_authentication_expired =
            2131886275;

    public static final int error_message_bad_value = 2131886276;

    public static final int error_message_concurrent_stream_limit =
            2131886277;

    public static final int error_message_content_already_playing =
            2131886278;

    public static final int error_message_disconnected = 2131886279;

    public static final int error_message_end_of_playlist = 2131886280;

    public static final int error_message_fallback = 2131886281;

    public static final int error_message_info_cancelled = 2131886282;

    public static final int error_message_invalid_state = 2131886283;

    public static final int error_message_io = 2131886284;

    public static final int error_message_not_available_in_region =
            2131886285;

    public static final int error_message_not_supported = 2131886286;

    public static final int error_message_parental_control_restricted =
            2131886287;

    public static final int error_message_permission_denied = 2131886288;

    public static final int error_message_premium_account_required =
            2131886289;

    public static final int error_message_setup_required = 2131886290;

    public static final int error_message_skip_limit_reached = 2131886291;

    public static final int media3_controls_pause_description =
            2131886361;

    public static final int media3_controls_play_description = 2131886362;

    public static final int media3_controls_seek_back_description =
            2131886363;

    public static final int media3_controls_seek_forward_description =
            2131886364;

    public static final int media3_controls_seek_to_next_description =
            2131886365;

    public static final int media3_controls_seek_to_previous_description =
            2131886366;

    /**
     * Must keep the same value as status_bar_notification_info_overflow in NotificationStrings,
     * since classes compiled against either copy carry the value inline.
     */
    public static final int status_bar_notification_info_overflow = 2131886513;
}
