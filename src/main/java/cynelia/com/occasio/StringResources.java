package cynelia.com.occasio;

public final class StringResources {
    public static final int native_payments_errorDialog_message = R.string.native_payments_errorDialog_message;
}
