/*
 * Builds the modal's full-screen container and fills it once with a PushFragment showing the
 * interface named in its arguments. On dismissal it posts its id as a fragment result keyed by the
 * activity's tag suffix. newInstance must create it, since the id and interface name are read back
 * from the arguments it sets.
 */
package cynelia.com.occasio.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import cynelia.com.occasio.R

/**
 * An interface shown over the main screen, with its own push stack. Dismissing it posts its id as
 * the main screen's modal result.
 */
class ModalFragment : Fragment() {
    val modalFragmentId: Int
        get() = requireArguments().getInt(KEY_ID)

    val pushFragment: PushFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.modal_container) as PushFragment? else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            id = R.id.modal_container
            setBackgroundColor(Color.WHITE)
            // A clickable container consumes touches, so they do not fall through to the screen
            // beneath.
            isClickable = true
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the PushFragment itself; adding one again
        // would stack a second copy.
        if (childFragmentManager.fragments.isEmpty()) {
            val interfaceName = requireArguments().getString(PushFragment.ARG_INTERFACE)
            val push = PushFragment().apply { arguments = Bundle().apply { putString(PushFragment.ARG_INTERFACE, interfaceName) } }
            // commitNow puts the PushFragment in place before this returns, so pushFragment finds
            // it at once.
            childFragmentManager.beginTransaction().add(R.id.modal_container, push).commitNow()
        }
    }

    fun dismiss() {
        val suffix = (activity as MainActivity).tagSuffix()
        parentFragmentManager.setFragmentResult("modalFragmentResult-$suffix", Bundle().apply { putInt(KEY_ID, modalFragmentId) })
    }

    companion object {
        private const val KEY_ID = "modalFragmentId"

        fun newInstance(id: Int, interfaceName: String) = ModalFragment().apply {
            arguments = Bundle().apply {
                putInt(KEY_ID, id)
                putString(PushFragment.ARG_INTERFACE, interfaceName)
            }
        }
    }
}
