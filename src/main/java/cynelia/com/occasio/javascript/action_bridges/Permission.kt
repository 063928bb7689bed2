package cynelia.com.occasio.javascript.action_bridges

import android.Manifest
import cynelia.com.occasio.permissions.PermissionType

/**
 * The script's permission requests.
 */
object Permission {
    /**
     * The label that a request code's preferences are kept under, with the Android permission asked
     * about; null for codes that are not one permission's request.
     */
    fun requestCodeToSharedPrefString(requestCode: Int): Pair<String, String>? = when (requestCode) {
        200 -> PermissionType.LocationPermission.label to Manifest.permission.ACCESS_COARSE_LOCATION
        300 -> PermissionType.BluetoothPermission.label to Manifest.permission.BLUETOOTH_SCAN
        400 -> PermissionType.CameraPermission.label to Manifest.permission.CAMERA
        502 -> "BackgroundLocation" to Manifest.permission.ACCESS_BACKGROUND_LOCATION
        600 -> PermissionType.NotificationPermission.label to Manifest.permission.POST_NOTIFICATIONS
        else -> null
    }
}
