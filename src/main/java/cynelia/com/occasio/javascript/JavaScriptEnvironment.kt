/*
 * Holds one Rhino scope for the process. load evaluates the script into fresh standard objects,
 * addBridge exposes native objects in that scope, and run calls one function by name. run gives
 * null before the first load. Every call enters a Rhino Context around its work and exits it
 * afterwards.
 */
package cynelia.com.occasio.javascript

import android.app.Activity
import cynelia.com.occasio.io.types.Type
import cynelia.com.occasio.io.types.data.individual.BaseText
import cynelia.com.occasio.variables_scope.VariableScope
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject

/**
 * Runs Occasio.js. Native code calls the script's functions by name, each with one object that
 * holds the scope's variables.
 */
class JavaScriptEnvironment private constructor() {
    /**
     * Each load builds a new scope, so bridges added before it are not in the new one.
     */
    private var scope: ScriptableObject? = null

    var mainActivity: Activity? = null
        private set

    fun addMainActivity(activity: Activity) {
        mainActivity = activity
    }

    fun removeMainActivity() {
        mainActivity = null
    }

    fun load(script: String) = withContext { cx ->
        scope = cx.initStandardObjects().also { cx.evaluateString(it, script, "Occasio.js", 1, null) }
    }

    fun addBridge(name: String, bridge: JavaScriptBridge) = withContext {
        ScriptableObject.putProperty(scope, name, Context.javaToJS(bridge, scope))
    }

    /** Calls the script's function; a name the script does not define gives null. */
    fun run(functionName: String, variables: VariableScope): JavaScriptValue? = withContext { cx ->
        val scope = scope ?: return@withContext null
        // A missing name, or a property that is not a function, gives null.
        val function = ScriptableObject.getProperty(scope, functionName) as? Function ?: return@withContext null
        val argument = cx.newObject(scope)
        // All variables go in as properties of the single argument object.
        variables.variables.forEach { (name, value) -> ScriptableObject.putProperty(argument, name, toScript(value)) }
        JavaScriptValue(function.call(cx, scope, scope, arrayOf(argument)))
    }

    /**
     * Text is passed as a Java String so the script sees a string; other values pass as they are.
     */
    private fun toScript(value: Type.Any?): Any? = if (value is BaseText) value.value else value

    private fun <T> withContext(block: (Context) -> T): T {
        val cx = Context.enter()
        // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode, which
        // Android cannot load.
        cx.optimizationLevel = -1
        try {
            return block(cx)
        } finally {
            // The exit pairs with the enter even when the block throws.
            Context.exit()
        }
    }

    companion object {
        private val instance = JavaScriptEnvironment()

        @JvmStatic
        fun getInstance() = instance
    }
}
