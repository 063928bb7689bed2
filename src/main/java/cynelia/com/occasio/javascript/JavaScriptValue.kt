package cynelia.com.occasio.javascript

import org.mozilla.javascript.Context

/**
 * A value going to or coming from the script.
 */
class JavaScriptValue(val value: Any?) {
    fun asString(): String = Context.toString(value)
}
