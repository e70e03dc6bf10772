/*
 * Keeps the signed-in user's notifications in LiveData loaded from the server, and derives from it
 * a flag for whether any are unread. Marking notifications read sends their uuids, then reloads
 * the whole list so the flag updates. AuthManager must hold a user id and token before either
 * call.
 */
package app.zentevan.livme.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import app.zentevan.livme.Notification
import app.zentevan.livme.Rest

import org.json.JSONArray

object NotificationsManager {

    var notificationsLive = MutableLiveData<List<Notification>>()
    /**
     * True when at least one notification has viewed false; an empty list gives false.
     */
    var unreadNotificationLive = Transformations.map(notificationsLive) { list -> list.any { !it.viewed } }

    fun reloadNotifications() {
        Rest.instance().listNotifications(AuthManager.userId!!, AuthManager.token!!).enqueue(object: Rest.BaseCallback<List<Notification>>() {
            override fun onSuccess(data: List<Notification>?) {
                super.onSuccess(data)
                // A null body is posted as an empty list, so observers never receive null from
                // here.
                notificationsLive.postValue(data ?: listOf())
            }
        })
    }

    fun markRead(data: List<Notification>) {
        // An empty list sends no request and triggers no reload.
        if (data.isNotEmpty()) {
            val uuids = JSONArray()
            data.map { it.uuid }.forEach { uuids.put(it) }
            Rest.instance().markRead(AuthManager.userId!!, AuthManager.token!!, uuids).enqueue(object: Rest.BaseCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    super.onSuccess(data)
                    reloadNotifications()
                }
            })
        }
    }
}
