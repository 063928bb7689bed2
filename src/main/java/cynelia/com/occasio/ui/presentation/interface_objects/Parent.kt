package cynelia.com.occasio.ui.presentation.interface_objects

import android.content.Context
import cynelia.com.occasio.storyboard.StoryboardInterface
import cynelia.com.occasio.ui.MainActivity
import cynelia.com.occasio.ui.ModalFragment
import cynelia.com.occasio.ui.PushFragment
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment

/**
 * What an interface's objects reach through: the screen showing them and its fragments.
 */
interface Parent {
    val interfaceFragment: InterfaceFragment?
    val storyboardInterface: StoryboardInterface?
    val modalFragment: ModalFragment?
    val pushFragment: PushFragment?
    val context: Context
    val mainActivity: MainActivity
}
