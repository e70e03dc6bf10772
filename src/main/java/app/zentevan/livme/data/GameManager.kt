/*
 * Keeps one game, keyed by uuid, as LiveData and sends the user's actions on that game to the
 * server through Rest. Observing it with no cached game starts a fetch, and the fetch posts its
 * result through store. Like and unlike change the cached likes list before the request is sent.
 * Vote, guest vote and the two association calls share the mProgress flag, so only one of them
 * runs at a time, and after a success they fetch the game again. Every call except reload needs
 * AuthManager.userId and token to be non-null, because `!!` throws before any request is sent.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.zentevan.livme.Game
import app.zentevan.livme.Guessed
import app.zentevan.livme.Rest
import app.zentevan.livme.data.GamesManager.ActiveFeedManagerFactory

class GameManager(var uuid: String) : LiveData<Game>() {
    /**
     * Set just before a vote or association request and cleared in each of its callbacks, and also
     * in reload's callbacks. While it is true, those four methods return without invoking their
     * callback.
     */
    private var mProgress: Boolean = false


    fun store(game: Game) {
        // Uses postValue, so this may be called from any thread. Observers get the game on the
        // main thread, and if several posts come before dispatch, only the last one is delivered.
        postValue(game)
    }

    /**
     * After registering, a cached game is handed to this observer at once rather than waiting for
     * lifecycle dispatch. With nothing cached, a fetch starts, and each such observe starts its
     * own request.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in Game>) {
        super.observe(owner, observer)
        if (value != null) {
            observer.onChanged(value)
        } else {
            reload()
        }
    }

    /**
     * Reports only success or failure, with no error text. It leaves the cached game and the
     * GamesManager entry in place.
     */
    fun deleteGame(callback: (Boolean) -> Unit) {
        Rest.instance().deleteGame(
            AuthManager.userId!!,
            AuthManager.token!!,
            uuid
        ).enqueue(object : Rest.BaseCallback<Any>() {
            override fun onSuccess(data: Any?) {
                callback(true)
            }

            override fun onError(error: String?) {
                callback(false)
            }
        })
    }

    /**
     * Unlike the other calls, this passes userId and token without `!!`, so it can be sent with
     * null credentials. A null body keeps the current value, and errors are dropped silently.
     */
    fun reload() {
        Rest.instance().getGame(
            AuthManager.userId,
            AuthManager.token,
            uuid
        ).enqueue(object : Rest.BaseCallback<Game>() {
            override fun onSuccess(data: Game?) {
                super.onSuccess(data)
                mProgress = false
                if (data != null) {
                    store(data)
                }
            }

            override fun onError(error: String?) {
                mProgress = false
            }
        })
    }


    /**
     * A failure only reaches the callback; the locally removed like stays until the next reload
     * replaces the game.
     */
    fun unlike(callback: (succeeded: Boolean, errorMessage: String?) -> Unit) {
        markUnLiked()
        Rest.instance().unlike(AuthManager.userId!!, AuthManager.token!!, uuid)
            .enqueue(object : Rest.BaseCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    callback(true, null)
                }

                override fun onError(error: String?) {
                    callback(false, error)
                }
            })
    }

    fun like(callback: (succeeded: Boolean, errorMessage: String?) -> Unit) {
        markLiked()
        Rest.instance().like(AuthManager.userId!!, AuthManager.token!!, uuid)
            .enqueue(object : Rest.BaseCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    callback(true, null)
                }

                override fun onError(error: String?) {
                    callback(false, error)
                }
            })
    }

    // Updates the local likes list before the server answers
    private fun markLiked() {
        // Changes the likes list inside the current Game object in place and then posts that same
        // object so observers redraw. When likes is null, nothing is added.
        val game: Game? = value
        if(game != null)
        game.likes?.add(AuthManager.userId ?: "")
        postValue(game)
    }

    private fun markUnLiked() {
        val game: Game? = value
        if(game != null)
        game.likes?.remove(AuthManager.userId ?: "")
        postValue(game)
    }

    fun vote(associationId: String, callback: (succeeded: Boolean, errorMessage: String?) -> Unit) {
        // While another action is running, the request is skipped and the callback is never
        // called.
        if (mProgress) return
        mProgress = true
        Rest.instance().vote(
            AuthManager.userId!!,
            AuthManager.token!!,
            uuid,
            associationId
        ).enqueue(object : Rest.BaseCallback<Any>() {
            override fun onSuccess(data: Any?) {
                mProgress = false
                callback(true, null)
                // The game is fetched again, and so is the active feed, whose contents may change
                // after a vote.
                reload()
                ActiveFeedManagerFactory.reload()
            }

            override fun onError(error: String?) {
                mProgress = false
                callback(false, error)
            }
        })
    }

    /**
     * associationId may be null. On success the callback also receives the Guessed result; unlike
     * vote, this does not reload the active feed.
     */
    fun guestVote(
        associationId: String?,
        callback: (succeeded: Boolean, errorMessage: String?, guessed: Guessed?) -> Unit
    ) {
        if (mProgress) return
        mProgress = true
        Rest.instance().guestVote(
            AuthManager.userId!!,
            AuthManager.token!!,
            uuid,
            associationId
        ).enqueue(object : Rest.BaseCallback<Guessed>() {
            override fun onSuccess(data: Guessed?) {
                super.onSuccess(data)
                mProgress = false
                callback(true, null, data)
                reload()
            }

            override fun onError(error: String?) {
                mProgress = false
                callback(false, error, null)
            }
        })
    }

    fun sendAssociation(association: String, callback: (success: Boolean, error: String?) -> Unit) {
        if (mProgress) return
        // The length check comes before the flag is set, so rejected text does not block later
        // calls. For example, "ab" (2 characters) is rejected without any network call, and "abc"
        // is sent.
        if (association.length < 3) {
            callback(false, "Должен быть длиннее")
            return
        }
        mProgress = true
        Rest.instance().sendAssociation(
            AuthManager.userId!!,
            AuthManager.token!!,
            uuid,
            association
        ).enqueue(object : Rest.BaseCallback<Any>() {
            override fun onSuccess(data: Any?) {
                mProgress = false
                callback(true, null)
                reload()
                ActiveFeedManagerFactory.reload()
            }

            override fun onError(error: String?) {
                mProgress = false
                callback(false, error)
            }
        })

    }

    /**
     * Takes the uuid of media already on the server, such as the value ImagesManager.uploadMedia
     * hands to its callback.
     */
    fun sendImageAssociation(mediaId: String, callback: (succeeded: Boolean, message: String?) -> Unit) {
        if (mProgress) return
        mProgress = true

        Rest.instance().sendImageAssociation(
            AuthManager.userId!!,
            AuthManager.token!!,
            uuid,
            mediaId
        ).enqueue(object : Rest.BaseCallback<Any>() {
            override fun onSuccess(data: Any?) {
                super.onSuccess(data)
                mProgress = false
                callback(true, null)
                reload()
                ActiveFeedManagerFactory.reload()
            }

            override fun onError(error: String?) {
                mProgress = false
                callback(false, error)
            }
        })
    }


}
