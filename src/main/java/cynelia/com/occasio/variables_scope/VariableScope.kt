package cynelia.com.occasio.variables_scope

import cynelia.com.occasio.io.types.Type

/**
 * Named values handed to a script function or a script function's native code.
 */
class VariableScope(variables: Map<String, Type.Any?> = emptyMap()) {
    val variables: MutableMap<String, Type.Any?> = variables.toMutableMap()

    fun setVariableValueForName(name: String, value: Type.Any?) {
        variables[name] = value
    }
}
