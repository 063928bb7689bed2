package cynelia.com.occasio;

public final class StyleRes {
    public static final int AppTheme_NoActionBar = R.style.AppTheme_NoActionBar;
}
