/*
 * Formats a calendar's instant as an HTTP date through one shared SimpleDateFormat.
 */
package cynelia.com.occasio.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Dates as HTTP headers give them, such as "Tue, 15 Dec 2026 19:30:00 GMT". */
public final class HttpDateFormatter {
    private static final HttpDateFormatter instance = new HttpDateFormatter();
    /**
     * The US locale keeps day and month names in English whatever the device's language.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private HttpDateFormatter() {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static HttpDateFormatter getInstance() {
        return instance;
    }

    /**
     * SimpleDateFormat is not thread-safe, so calls on the shared instance are serialised.
     */
    public synchronized String format(Calendar calendar) {
        return format.format(calendar.getTime());
    }
}
