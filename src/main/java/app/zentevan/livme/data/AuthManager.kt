/*
 * Holds the signed-in user's id and token in memory, mirrored in default shared preferences, plus
 * a flag for whether the welcome screen has been shown. init must run before isAuth or any other
 * manager reads userId and token, because both start as null until loaded. store and logout keep
 * memory and preferences in step. The remaining methods wrap server calls and report through plain
 * callbacks without storing anything themselves.
 */
package app.zentevan.livme.data

import android.content.Context
import android.preference.PreferenceManager
import app.zentevan.livme.Rest
import app.zentevan.livme.User
import com.google.firebase.iid.FirebaseInstanceId

object AuthManager {


    var unauthLive = LiveEvent<Void>()

    var userId: String? = null

    var token: String? = null

    private var welcomeShown = false
    fun isWelcomeShown(): Boolean {
        return welcomeShown
    }



    fun init(context: Context) {
        // Missing keys read as null, so a fresh install counts as not authenticated.
        userId = PreferenceManager.getDefaultSharedPreferences(context).getString("userId", null)
        token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", null)
        welcomeShown = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("welcomeShown", false)
    }

    fun welcomeShown(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcomeShown", true).apply()
        welcomeShown = true
    }

    fun logout(context: Context) {
        // Storing null clears both saved values, so isAuth returns false afterwards. Deleting the
        // Firebase instance id is best effort, and its failure is ignored.
        store(context, null)
        UserManager.store(null)
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        } catch (e:Exception) {}
    }

    /**
     * apply writes the preferences asynchronously, but the fields below are set at once, so
     * in-memory readers see the new user immediately.
     */
    fun store(context: Context, user: User?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("userId", user?.uuid)
            .putString("token", user?.token)
            .apply()
        userId = user?.uuid
        token = user?.token
    }

    fun isAuth(): Boolean {
        return userId != null && token != null
    }

    fun auth(email: String, password: String, callback: (response: Boolean, user: User?, error: String?) -> Unit) {
        Rest.instance().auth(email, password).enqueue(object: Rest.BaseCallback<User>() {
            override fun onError(error: String?) {
                callback(false, null, error)
            }
            // The user is only handed to the caller; saving it with store is left to that caller.
            override fun onSuccess(data: User?) {
                super.onSuccess(data)
                callback(true, data, null)
            }
        })
    }

    fun restore(email: String, callback: (response: Boolean, error: String?) -> Unit) {
        Rest.instance().restore(email).enqueue(object: Rest.BaseCallback<Void>() {
            override fun onError(error: String?) {
                callback(false, error)
            }
            override fun onSuccess(data: Void?) {
                super.onSuccess(data)
                callback(true, null)
            }
        })
    }

    fun socialAuth(socialName: String, id: String, token: String, additional: Map<String, String?>, callback: (success: Boolean, user: User?) -> Unit) {
        Rest.instance().socialRegister(socialName, id, token, additional).enqueue(object: Rest.BaseCallback<User>() {
            override fun onError(error: String?) {
                callback(false, null)
            }
            override fun onSuccess(data: User?) {
                super.onSuccess(data)
                callback(true, data)
            }
        })
    }
}
