/*
 * Keeps one active function per TYPE, read by reflection from each function's public static TYPE
 * field, and runs them by type with a fresh scope.
 */
package functions

import cynelia.com.occasio.io.types.Type
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex
import cynelia.com.occasio.scream.functions.IFunctionArguments
import cynelia.com.occasio.scream.functions.interfaces.Function
import cynelia.com.occasio.update_notifications.NoOpUpdatables
import cynelia.com.occasio.variables_scope.VariableScope
import java.util.concurrent.ConcurrentHashMap

/**
 * The active script functions, by their TYPE.
 */
object FunctionRegistry {
    private val functions = ConcurrentHashMap<String, Function>()

    @JvmStatic
    fun activate(function: Function) {
        // Activating a second function with the same TYPE replaces the first.
        functions[typeOf(function)] = function
    }

    @JvmStatic
    fun deactivate(function: Function) {
        // Removes only if the mapped function equals this one, so deactivating a replaced function
        // leaves its successor active.
        functions.remove(typeOf(function), function)
    }

    fun run(type: String, vararg arguments: Type.Any?): Type.Any? {
        val function = functions[type] ?: throw IllegalArgumentException("No active function $type")
        // With NoOpUpdatables, a Container read during the run registers nothing for later
        // updates.
        return function.execute(Arguments(arguments.toList()), VariableScope(), NoOpUpdatables)
    }

    private fun typeOf(function: Function) = function.javaClass.getField("TYPE").get(null) as String

    private class Arguments(private val values: List<Type.Any?>) : IFunctionArguments {
        /**
         * With two arguments, get(2) throws UnexpectedArgumentIndex while getOptional(2) returns
         * null.
         */
        override fun get(index: Int) = if (index in values.indices) values[index] else throw UnexpectedArgumentIndex(index)

        override fun getOptional(index: Int) = values.getOrNull(index)

        override fun getArgsCount() = values.size
    }
}
