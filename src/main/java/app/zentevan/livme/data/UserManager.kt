/*
 * Singleton that runs the signed-in user's REST calls through Rest and publishes their results as
 * LiveData. Reads go through loadUser, which also starts loadMapInfo; each posts its fetched User
 * or MapInfo into currentUserLive or mapInfoLiveData. Writes send AuthManager.userId and token
 * with the request, and most call loadUser on success so observers of currentUserLive see the
 * change. Requests are queued with enqueue, so results arrive later in BaseCallback overrides, and
 * caller callbacks receive an ok flag plus an error string.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.zentevan.livme.MapInfo
import app.zentevan.livme.Rest
import app.zentevan.livme.User

object UserManager {
    /**
     * Does nothing when not authenticated; only onSuccess is overridden, so failures fall to
     * BaseCallback's own handling.
     */
    fun loadMapInfo() {

        if (AuthManager.isAuth()) {
            Rest.instance()
                .getMapInfo(AuthManager.userId!!, AuthManager.token!!)
                .enqueue(object : Rest.BaseCallback<MapInfo>() {

                    override fun onSuccess(data: MapInfo?) {
                        mapInfoLiveData.postValue(data)
                    }
                })
        }
    }

    val mapInfoLive: LiveData<MapInfo>
        get() = mapInfoLiveData

    private val mapInfoLiveData: MutableLiveData<MapInfo> = MutableLiveData<MapInfo>()

    /**
     * Subclassing LiveData gives access to its protected postValue, which is safe to call from a
     * background thread.
     */
    object currentUserLive : LiveData<User>() {

        fun update(user: User?) {
            postValue(user)
        }
    }


    /**
     * Last push token the server accepted; a token equal to it skips the request and the callback
     * is not invoked.
     */
    var sentFirebase: String? = null
    fun updateFirebase(firebase: String, callback: (ok: Boolean, error: String?) -> Unit) {
        if (firebase != sentFirebase) {
            Rest.instance()
                .updateMe(
                    AuthManager.userId!!, AuthManager.token!!,
                    hashMapOf("firebase_token_id" to firebase)
                )
                .enqueue(object : Rest.BaseCallback<User>() {
                    override fun onError(error: String?) {
                        callback(false, error)
                    }

                    override fun onSuccess(data: User?) {
                        super.onSuccess(data)
                        // Recorded only after success, so a failed send is retried on the next
                        // call with the same token.
                        sentFirebase = firebase;
                        callback(true, null)
                    }
                });
        }
    }

    fun updateAvatar(mediaId: String, callback: (Boolean, String?) -> Unit) {
        Rest.instance()
            .setUserAvatar(AuthManager.userId!!, AuthManager.token!!, mediaId)
            .enqueue(object : Rest.BaseCallback<Any>() {
                override fun onError(error: String?) {
                    callback(false, error)
                }

                override fun onSuccess(data: Any?) {
                    // Observers see the new avatar when loadUser refreshes currentUserLive.
                    loadUser();
                    callback(true, null)
                }
            })
    }

    fun updateGameAvatar(avatarId: String, callback: (Boolean, String?) -> Unit) {
        Rest.instance()
            .setGameAvatar(AuthManager.userId!!, AuthManager.token!!, avatarId)
            .enqueue(object : Rest.BaseCallback<Any>() {
                override fun onError(error: String?) {
                    callback(false, error)
                }

                override fun onSuccess(data: Any?) {
                    loadUser();
                }
            })
    }

    fun register(
        nickname: String,
        email: String,
        password: String,
        phone: String,
        callback: (Boolean, User?, String?) -> Unit
    ) {
        Rest.instance()
            .register(nickname, email, password, phone)
            .enqueue(object : Rest.BaseCallback<User>() {
                override fun onError(error: String?) {
                    callback(false, null, error)
                }

                override fun onSuccess(data: User?) {
                    // The caller's callback runs before loadUser, which makes its request only if
                    // AuthManager.isAuth() is true at that moment.
                    super.onSuccess(data)
                    callback(true, data, null)
                    loadUser();
                }
            })
    }

    /**
     * Posts the user, or null, so observers of currentUserLive receive it without a server round
     * trip.
     */
    fun store(user: User?) {
        currentUserLive.update(user);
    }

    fun loadUser() {
        if (AuthManager.isAuth()) {
            // Map info is refreshed alongside the profile, so one loadUser call updates both
            // LiveData sources.
            loadMapInfo();
            Rest.instance()
                .getMe(AuthManager.userId!!, AuthManager.userId!!, AuthManager.token!!)
                .enqueue(object : Rest.BaseCallback<User>() {

                    override fun onSuccess(data: User?) {
                        currentUserLive.update(data);
                    }
                })
        }
    }

    fun loadUser(userId: String?, callback: (Boolean, User?, String?) -> Unit) {
        // A null id sends no request and never calls the callback; errors also leave the callback
        // uncalled here.
        if (userId != null) {
            Rest.instance()
                .getUserById(AuthManager.userId!!, AuthManager.token!!, userId)
                .enqueue(object : Rest.BaseCallback<User>() {
                    override fun onSuccess(data: User?) {
                        callback(true, data, null);
                    }
                })
        }
    }

    fun updateNames(
        nick: String?,
        name: String?,
        surname: String?,
        phone: String?,
        callback: (Boolean, String?) -> Unit
    ) {
        // Null arguments are still put into the map, e.g. nick = null sends nickname with a null
        // value.
        Rest.instance()
            .updateMe(
                AuthManager.userId!!, AuthManager.token!!,
                hashMapOf("name" to name, "nickname" to nick, "surname" to surname, "phone" to phone)
            )
            .enqueue(object : Rest.BaseCallback<User>() {
                override fun onError(error: String?) {
                    callback(false, error);
                }

                override fun onSuccess(data: User?) {
                    super.onSuccess(data)
                    // A successful response with no body skips the caller's callback but still
                    // reloads the user.
                    if (data != null) {
                        callback(true, null);
                    }
                    loadUser();
                }
            })
    }
}
