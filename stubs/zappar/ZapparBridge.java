// Stand-in for the AR device SDK's script bridge (see the class comment).
package zappar;

import cynelia.com.occasio.javascript.JavaScriptBridge;

/**
 * Stand-in for the AR device SDK's script bridge, which cannot be had here. The script sees it
 * as "Zappar" and learns that no AR camera is available.
 */
public class ZapparBridge implements JavaScriptBridge {
    public boolean isSupported() {
        return false;
    }
}
