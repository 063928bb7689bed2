package cynelia.com.occasio.ui

import androidx.fragment.app.FragmentActivity

/**
 * The base of the app's screens that host fragments.
 */
abstract class DelegateActivity : FragmentActivity()
