package modal

import android.os.Bundle
import cynelia.com.occasio.ui.MainActivity
import cynelia.com.occasio.ui.ModalFragment

/**
 * The modals shown over the main screen, newest last.
 */
object ModalStack {
    private val modals = mutableListOf<ModalFragment>()
    private var nextId = 1

    fun present(activity: MainActivity, interfaceName: String): ModalFragment {
        val modal = ModalFragment.newInstance(nextId++, interfaceName)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, modal).commitNow()
        modals.add(modal)
        return modal
    }

    /** Dismisses the top modal; false when none is shown. */
    fun handleBackPressed(): Boolean {
        val top = modals.lastOrNull() ?: return false
        top.dismiss()
        return true
    }

    /** A dismissed modal leaves the stack and the screen. */
    fun handleModalResult(activity: MainActivity, modalFragmentId: Int, result: Bundle?) {
        val modal = modals.find { it.modalFragmentId == modalFragmentId } ?: return
        modals.remove(modal)
        activity.supportFragmentManager.beginTransaction().remove(modal).commitNow()
    }

    fun clear() = modals.clear()
}
