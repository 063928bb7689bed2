package cynelia.com.occasio;

public final class ColorRes {
    public static final int darker_grey = R.color.darker_grey;
    public static final int white = R.color.white;
    public static final int light_grey = R.color.light_grey;
}
