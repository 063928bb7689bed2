/*
 * Wraps a string as a value to hand to the script.
 */
package cynelia.com.occasio.javascript

object JavaScriptValueFactory {
    @JvmStatic
    fun create(value: String) = JavaScriptValue(value)
}
