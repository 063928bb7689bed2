/*
 * Implements the notification function, which tests whether the scheduler holds a notification
 * with a given identifier. It shares the scheduler's update manager instead of keeping one of its
 * own. Activation and deactivation register and unregister the instance with FunctionRegistry.
 */
package cynelia.com.occasio.scream.functions.notifications;

import cynelia.com.occasio.io.types.Type;
import cynelia.com.occasio.io.types.data.individual.Bool;
import cynelia.com.occasio.io.types.data.individual.Text;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.scream.nodes.UpdatingType;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.update_notifications.UpdateManager;
import cynelia.com.occasio.variables_scope.VariableScope;

import scheduling.NotificationScheduler;

import functions.FunctionRegistry;

public class GetNotification implements Function, UpdatingType {
    @Override
    public void activateFunction() {
        FunctionRegistry.activate(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistry.deactivate(this);
    }

    public final static String TYPE = "notification";

    @Override
    public final Type.Any execute(IFunctionArguments arguments, VariableScope variableScopeGraph, IUpdatables graphReferences) {
        // The first argument must be Text; any other type fails this cast with a
        // ClassCastException.
        Text identifier = (Text) arguments.get(0);
        if(NotificationScheduler.getInstance().find(identifier.getValue()) != null) {
            return new Bool(true);
        }

        // A missing notification yields null rather than a false Bool, so callers only ever
        // receive true or null.
        return null;
    }

    @Override
    public UpdateManager getUpdateManager() {
        return NotificationScheduler.getInstance().getUpdateManager();
    }
}
