package cynelia.com.occasio.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AssetUtils {
    /** The whole asset as UTF-8 text; a missing asset is an error of the build. */
    public static String readString(AssetManager assets, String name) {
        try (InputStream stream = assets.open(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Asset " + name + " cannot be read", e);
        }
    }
}
