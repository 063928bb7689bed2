/*
 * Writes breadcrumbs as info entries and errors and exceptions as error entries to the device log
 * under one tag, dropping everything until start is called.
 */
package reporting;

import android.util.Log;

import cynelia.com.occasio.logging.OccasioLoggerCallback;

import java.util.Map;

/**
 * Reports to the device log. Nothing is reported before start.
 */
public class AppLogger implements OccasioLoggerCallback {
    private static final String TAG = "AppLogger";
    private boolean started;

    public void start() {
        started = true;
    }

    @Override
    public void leaveBreadcrumb(String message, Map<String, ?> metadata) {
        // Metadata is appended only when present, as in "Cart: Add {id=3}".
        if (started) Log.i(TAG, metadata.isEmpty() ? message : message + " " + metadata);
    }

    @Override
    public void logError(String message) {
        if (started) Log.e(TAG, message);
    }

    @Override
    public void logException(Throwable throwable) {
        if (started) Log.e(TAG, "Exception", throwable);
    }
}
