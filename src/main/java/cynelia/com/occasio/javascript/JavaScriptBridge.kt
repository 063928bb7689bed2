package cynelia.com.occasio.javascript

/**
 * A native object handed to the script under a global name; the script calls its public methods.
 */
interface JavaScriptBridge
