package cynelia.com.occasio;

/**
 * The base an app extends.
 */
public abstract class OccasioApplication extends BaseOccasioApplication {
}
