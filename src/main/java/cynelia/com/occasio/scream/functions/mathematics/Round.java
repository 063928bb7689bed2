/*
 * Implements the round function: it takes a number and an optional rounding-strategy enumeration.
 * It chooses a RoundingStrategy from the enumeration's value, or from null when that value is
 * absent. The rounded double is returned as a new Number. Activation and deactivation register and
 * unregister the instance with FunctionRegistry.
 */
package cynelia.com.occasio.scream.functions.mathematics;

import cynelia.com.occasio.io.types.Type;
import cynelia.com.occasio.io.types.data.individual.BaseNumber;
import cynelia.com.occasio.io.types.data.individual.Enumeration;
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.utils.RoundingStrategy;
import cynelia.com.occasio.variables_scope.VariableScope;

import functions.FunctionRegistry;

public class Round implements Function {
    @Override
    public void activateFunction() {
        FunctionRegistry.activate(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistry.deactivate(this);
    }

    public final static String TYPE = "round";

    @Override
    public final Type.Any execute(IFunctionArguments arguments, VariableScope variableScopeGraph, IUpdatables graphReferences) throws UnexpectedArgumentIndex {
        BaseNumber number = (BaseNumber) arguments.get(0);
        // The second argument is read only when exactly two arguments are given; with one
        // argument, or three or more, the strategy lookup receives null.
        Enumeration roundingStrategy = arguments.getArgsCount() == 2 ? (Enumeration) arguments.getOptional(1) : null;
        RoundingStrategy strategy = RoundingStrategy.Companion.from(roundingStrategy != null ? roundingStrategy.getValue() : null);
        return new cynelia.com.occasio.io.types.data.individual.Number(strategy.round(number.doubleValue()));
    }
}
