package cynelia.com.occasio.scream.functions.environment

import cynelia.com.occasio.scream.nodes.UpdatingType
import cynelia.com.occasio.update_notifications.UpdateManager

/**
 * The script's Bluetooth status; its dependents are told when the permission may have changed.
 */
object BluetoothStatus : UpdatingType {
    private val updateManager = UpdateManager()

    override fun getUpdateManager() = updateManager

    fun postUpdate() = updateManager.notifyUpdatables()
}
