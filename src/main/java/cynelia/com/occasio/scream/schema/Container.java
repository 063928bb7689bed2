package cynelia.com.occasio.scream.schema;

import java.util.Objects;

import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.update_notifications.NoOpUpdatables;
import cynelia.com.occasio.update_notifications.UpdateManager;

/**
 * A value whose readers are told when it changes.
 */
public class Container<T> {
    private T value;
    private final UpdateManager updateManager = new UpdateManager();

    public Container(T value) {
        this.value = value;
    }

    /** Decides whether a new value is a change. */
    public boolean equals(T object1, T object2) {
        return Objects.equals(object1, object2);
    }

    public T getOptionalValueIgnoringUpdates() {
        return value;
    }

    /** Returns the value, and registers the reader to be told of later changes. */
    public T getOptionalValue(IUpdatables updatables) {
        if (updatables != NoOpUpdatables.INSTANCE) {
            updateManager.add(updatables);
        }
        return value;
    }

    public void setValue(T newValue) {
        if (!equals(value, newValue)) {
            value = newValue;
            updateManager.notifyUpdatables();
        }
    }
}
