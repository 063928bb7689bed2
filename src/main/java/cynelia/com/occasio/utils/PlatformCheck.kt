package cynelia.com.occasio.utils

import android.os.Build

object PlatformCheck {
    /** Devices with Google's services; Amazon's have none. */
    fun isGoogle() = !Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
}
