package cynelia.com.occasio.logging;

import java.util.Map;

/**
 * Where the framework reports breadcrumbs, errors and exceptions.
 */
public interface OccasioLoggerCallback {
    void leaveBreadcrumb(String message, Map<String, ?> metadata);

    void logError(String message);

    void logException(Throwable throwable);
}
