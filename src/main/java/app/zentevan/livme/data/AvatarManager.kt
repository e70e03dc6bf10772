/*
 * Caches the avatar options fetched from the server and exposes them read-only, so only reload can
 * change the list.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.zentevan.livme.AvatarOption
import app.zentevan.livme.Rest

object AvatarManager {

    private val dataLive = MutableLiveData<List<AvatarOption>>()

    val data: LiveData<List<AvatarOption>>
        get() = dataLive

    fun reload() {
        Rest.instance().listAvatars().enqueue(object: Rest.BaseCallback<List<AvatarOption>>() {
            override fun onSuccess(data: List<AvatarOption>?) {
                // A null body posts an empty list, so observers never receive null from here.
                dataLive.postValue(data ?: listOf())
            }
        })
    }
}
