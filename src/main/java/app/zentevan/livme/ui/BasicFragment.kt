package app.zentevan.livme.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BasicFragment : Fragment() {

    /**
     * The layout resource that onCreateView inflates.
     */
    abstract fun getLayId(): Int

    abstract fun onInit()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false: the fragment manager adds the view to container itself.
        return inflater.inflate(getLayId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view exists from here on, so onInit may use requireView().
        onInit()
    }

    /**
     * Returns true when the activity may go back; a fragment that handles back itself returns false.
     */
    open fun onBackPressed(): Boolean {
        // By default the activity goes back as usual.
        return true
    }

    open fun onShowKeyboard() {
    }
}
