package cynelia.com.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.exampleresort.aio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exampleresortProduction";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.2";
  public static final String BUGSNAG_VERSION_NAME = "1.0.113+1cf7bc7";
  public static final int BUGSNAG_VERSION_CODE = 1000113;
  public static final String FLAVOR_resort = "exampleresort";
  public static final String FLAVOR_environment = "production";
  public static final String API_KEY = "YOUR_API_KEY";
}
