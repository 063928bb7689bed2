package cynelia.com.occasio.scream.functions.interfaces;

import cynelia.com.occasio.io.types.Type;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

import functions.FunctionRegistry;

/**
 * A function the script's content calls by its TYPE. Each implementation names its TYPE in a
 * static field.
 */
public interface Function {
    Type.Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables);

    default void activateFunction() {
        FunctionRegistry.activate(this);
    }

    default void deactivateFunction() {
        FunctionRegistry.deactivate(this);
    }
}
