package cynelia.com.occasio.utils;

import android.net.Uri;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.logging.Logger;

/**
 * Consumes URIs of the app's authorization scheme, which are answers to a sign-in rather than deep
 * links; every other URI is left to the script.
 */
public final class UriDataHandler {
    public static boolean handle(Uri uri) {
        if (uri == null || !BaseOccasioApplication.getInstance().getAppAuthorizationScheme().equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        Logger.leaveBreadcrumb("Authorization callback received: " + uri.getHost());
        return true;
    }
}
