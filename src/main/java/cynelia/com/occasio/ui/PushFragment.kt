/*
 * Shows one interface in a container and swaps in new ones as they are pushed. Each pushed one is
 * recorded on the child back stack, so back pops toward the first.
 */
package cynelia.com.occasio.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import cynelia.com.occasio.R
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment
import datastore.DataStore

/**
 * Shows an interface, the content's first one unless told another, and keeps the interfaces
 * pushed over it on a back stack.
 */
class PushFragment : Fragment() {
    val interfaceFragment: InterfaceFragment?
        get() = childFragmentManager.findFragmentById(R.id.interface_container) as InterfaceFragment?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.interface_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (childFragmentManager.fragments.isEmpty()) {
            // A missing argument, or a null name passed on by ModalFragment, falls back to the
            // content's first interface.
            val name = arguments?.getString(ARG_INTERFACE) ?: DataStore.instance.content.firstInterface
            childFragmentManager.beginTransaction().add(R.id.interface_container, InterfaceFragment.newInstance(name)).commitNow()
        }
    }

    /**
     * The first interface is added without a back stack entry, so after pushing A then B, back
     * pops B, then A, and then handleBackPressed returns false.
     */
    fun push(interfaceName: String) {
        childFragmentManager.beginTransaction()
            .replace(R.id.interface_container, InterfaceFragment.newInstance(interfaceName))
            .addToBackStack(interfaceName)
            .commit()
        // Running the commit at once means interfaceFragment returns the new interface as soon as
        // push returns.
        childFragmentManager.executePendingTransactions()
    }

    /** Pops the top interface; false when only the first is left. */
    fun handleBackPressed(): Boolean =
        childFragmentManager.backStackEntryCount > 0 && childFragmentManager.popBackStackImmediate()

    companion object {
        const val ARG_INTERFACE = "interface"
    }
}
