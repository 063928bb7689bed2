/*
 * Forwards exceptions and breadcrumbs to the logger that the application instance holds.
 */
package cynelia.com.occasio.logging;

import java.util.Collections;

import cynelia.com.occasio.BaseOccasioApplication;

/**
 * Static entry points to the application's logger.
 */
public final class Logger {
    public static void logException(Throwable throwable) {
        BaseOccasioApplication.getInstance().getOccasioLogger().logException(throwable);
    }

    public static void leaveBreadcrumb(String message) {
        // Breadcrumbs left through this method carry no metadata.
        BaseOccasioApplication.getInstance().getOccasioLogger().leaveBreadcrumb(message, Collections.emptyMap());
    }
}
