/*
 * Loads users page by page from page 0, passing each page to the caller and merging it into one
 * shared LiveData set. It needs AuthManager's id and token to be set.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LiveData

import app.zentevan.livme.Rest
import app.zentevan.livme.User

object RatingsManager {

    /**
     * The callback runs once per page. If pages 0 and 1 return three users each and page 2 returns
     * none, the callback reports success three times, the last time with an empty list. An error
     * ends the chain.
     */
    fun loadUsers(callback: (success: Boolean, error: String?, data: List<User>?) -> Unit, page: Int = 0) {
        Rest.instance().listUsers(AuthManager.userId!!, AuthManager.token!!, page).enqueue(object: Rest.BaseCallback<List<User>>() {
            override fun onError(error: String?) {
                callback(false, error, null)
            }

            override fun onSuccess(data: List<User>?) {
                super.onSuccess(data)
                callback(true, null, data)
                allUsers.update(data)
                // Keep requesting following pages until an empty one comes back
                if (((data?.size) ?: 0) > 0) {
                    loadUsers(callback, page + 1)
                }
            }
        })
    }

    object allUsers: LiveData<List<User>>() {

        var dataset = hashSetOf<User>()

        fun update(body: List<User>?) {
            body?.let { AnotherUserManager.storeUsers(it) }
            // Users are equal by uuid: a stored one is replaced by its fresh copy.
            dataset.removeAll(body ?: listOf())
            dataset.addAll(body ?: listOf())
            // Posts a new list copy, ordered by the HashSet rather than by the server.
            postValue(dataset.toList())
        }
    }
}
