// Stand-in for the AR device SDK's script bridge (see the class comment).
package zappar;

import cynelia.com.occasio.javascript.JavaScriptBridge;

/**
 * Stand-in for the AR device SDK's script bridge, which cannot be had here. The script sees it
 * as "Zappar"; with no AR camera it offers nothing.
 */
public class ZapparBridge implements JavaScriptBridge {
}
