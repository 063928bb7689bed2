package cynelia.com.occasio;

public final class IdRes {
    public static final int stripe_card_details_widget = R.id.stripe_card_details_widget;
    public static final int progress_loader = R.id.progress_loader;
    public static final int pay_button = R.id.pay_button;
}
