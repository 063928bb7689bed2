/*
 * A checked exception, with a message, for a manifest that cannot be loaded.
 */
package cynelia.com.occasio.data_management;

public class ManifestUnloadableException extends Exception {
    public ManifestUnloadableException(String message) {
        super(message);
    }
}
