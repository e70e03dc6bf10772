package app.zentevan.livme.data

import androidx.lifecycle.LiveData

/**
 * Every BasicActivity observes this, so it has an active observer exactly while some screen of
 * the app is started, i.e. in front.
 */
object ActiveManager : LiveData<Void?>() {

    fun isActive(): Boolean {
        // No value is ever set; only whether observers are active counts.
        return hasActiveObservers()
    }
}
