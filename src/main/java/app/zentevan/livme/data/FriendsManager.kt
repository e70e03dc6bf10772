/*
 * Loads the signed-in user's friend list into a shared LiveData and sends add-friend and
 * remove-friend requests. Each call uses AuthManager's current id and token. If either is null,
 * the !! throws before the request is sent, so AuthManager must already be authenticated.
 */
package app.zentevan.livme.data

import androidx.lifecycle.MutableLiveData
import app.zentevan.livme.Rest
import app.zentevan.livme.User

object FriendsManager {

    var friendsLive: MutableLiveData<List<User>> = MutableLiveData()

    fun load() {
        Rest.instance().listFriends(AuthManager.userId!!, AuthManager.token!!).enqueue(object: Rest.BaseCallback<List<User>>() {
            override fun onError(error: String?) {
                super.onError(error)
            }

            override fun onSuccess(data: List<User>?) {
                super.onSuccess(data)
                // A null body is posted as null, unlike AvatarManager, which substitutes an empty
                // list.
                friendsLive.postValue(data)
            }
        })
    }

    fun makeFriend(friend: User, callback: (success: Boolean, error: String?) -> Unit) {
        Rest.instance().makeFriend(AuthManager.userId!!, AuthManager.token!!, friend.uuid).enqueue(object: Rest.BaseCallback<Any>() {
            override fun onError(error: String?) {
                callback(false,error)
            }

            override fun onSuccess(data: Any?) {
                super.onSuccess(data)
                // friendsLive is not updated here, so call load to refresh the list after a
                // change.
                callback(true, null)
            }
        })
    }

    fun unFriend(friend: User, callback: (success: Boolean, error: String?) -> Unit) {
        Rest.instance().unfriend(AuthManager.userId!!, AuthManager.token!!, friend.uuid).enqueue(object: Rest.BaseCallback<Any>() {
            override fun onError(error: String?) {
                callback(false,error)
            }

            override fun onSuccess(data: Any?) {
                super.onSuccess(data)
                callback(true, null)
            }
        })
    }
}
