/*
 * Shares a push token as LiveData; nothing here sets it.
 */
package app.zentevan.livme.data

import androidx.lifecycle.MutableLiveData

object PushManager {

    var tokenLive = MutableLiveData<String>()
}
