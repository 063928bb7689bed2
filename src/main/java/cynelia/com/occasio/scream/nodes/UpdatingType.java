package cynelia.com.occasio.scream.nodes;

import cynelia.com.occasio.update_notifications.UpdateManager;

/** A value whose dependents are told of changes through its update manager. */
public interface UpdatingType {
    UpdateManager getUpdateManager();
}
