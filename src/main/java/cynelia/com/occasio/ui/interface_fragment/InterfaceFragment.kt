/*
 * Looks up the named interface in the loaded content when created and shows its title as text.
 * DataStore must already hold content, since reading it before load fails.
 */
package cynelia.com.occasio.ui.interface_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.storyboard.StoryboardInterface
import datastore.DataStore

/**
 * Shows one interface of the content. An interface the content lacks is an error unless the app
 * allows missing interfaces; then it shows empty.
 */
class InterfaceFragment : Fragment() {
    /**
     * Null only when the content lacks the interface and missing interfaces are allowed.
     */
    var storyboardInterface: StoryboardInterface? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance sets this argument; a fragment built another way without it fails here.
        val name = requireArguments().getString(ARG_INTERFACE)!!
        storyboardInterface = DataStore.instance.content.storyboardInterface(name)
        if (storyboardInterface == null && !BaseOccasioApplication.getInstance().allowMissingStoryboardInterfaces()) {
            throw IllegalStateException("The content has no interface named $name")
        }
    }

    /**
     * With no interface, or one without a title, the text is empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = storyboardInterface?.title }

    companion object {
        private const val ARG_INTERFACE = "interface"

        fun newInstance(name: String) = InterfaceFragment().apply {
            arguments = Bundle().apply { putString(ARG_INTERFACE, name) }
        }
    }
}
