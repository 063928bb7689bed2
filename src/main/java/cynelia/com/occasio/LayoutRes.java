package cynelia.com.occasio;

public final class LayoutRes {
    public static final int activity_interface = R.layout.activity_interface;
    public static final int card_details_activity_layout = R.layout.card_details_activity_layout;
}
