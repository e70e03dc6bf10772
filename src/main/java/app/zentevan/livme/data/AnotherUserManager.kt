/*
 * Keeps one observable holder per user id, so every observer of a given user shares the same
 * object. That holder is filled either by pushing in a User fetched elsewhere or by asking the
 * server for it. storeUser and storeUsers both go through getLiveUser, which creates the holder on
 * first request.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LiveData
import app.zentevan.livme.Rest
import app.zentevan.livme.User

object AnotherUserManager {

    class AlienManager(var userId: String) : LiveData<User>() {

        fun store(user: User) {
            // postValue can be called from any thread, including network callbacks, and observers
            // receive the value on the main thread.
            postValue(user)
        }

        fun reload() {
            try {
                // If either AuthManager credential is null, the !! throws inside the try and the
                // reload is silently dropped. A null response body leaves the current value
                // unchanged.
                Rest.instance().getUserById(userId, AuthManager.token!!, AuthManager.userId!!).enqueue(object : Rest.BaseCallback<User>() {
                    override fun onSuccess(data: User?) {
                        if (data != null) {
                            store(data)
                        }
                    }
                })
            } catch (e: Exception) {
            }
        }
    }

    private val mapOfUsers = hashMapOf<String, AlienManager>()

    fun storeUser(user: User) {
        getLiveUser(user.uuid).store(user)

    }

    fun storeUsers(users: List<User>) {
        users.forEach {u -> storeUser(u)}
    }

    fun getLiveUser(userId: String): AlienManager {
        // Creates the holder lazily. Later calls with the same id return that same instance, so
        // existing observers keep getting updates.
        if (!mapOfUsers.containsKey(userId)) mapOfUsers[userId] = AlienManager(userId)
        return mapOfUsers[userId]!!
    }
}
