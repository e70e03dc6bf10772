/*
 * Receives Firebase Cloud Messaging callbacks and turns them into app actions. A refreshed token
 * is posted to PushManager's live value for observers. Each incoming message is checked for two
 * data keys independently: "content" drives a notification, "type" drives a silent reload of
 * cached data. Both paths branch on ActiveManager.isActive(). While active, content only refreshes
 * the in-app notification list and type triggers reloads. While inactive, content posts a system
 * notification and type is ignored.
 */
package app.zentevan.livme

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import app.zentevan.livme.data.ActiveManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.data.PushManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.ui.MainActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseService : FirebaseMessagingService() {

    /**
     * The channel creation and the notification builder share this id; on Android O and later a
     * notification only shows if its channel exists.
     */
    val CHANNEL_ID = "channel1"

    /**
     * Runs before every system notification; re-creating an existing channel id is allowed, and
     * below API 26 the step is skipped because channels do not exist there.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "livme",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "LivMeNotificationChannel"
            }
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // postValue, unlike setValue, may be called off the main thread, where this callback can
        // run.
        PushManager.tokenLive.postValue(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.v("wtf_firebase", "message_type" + (remoteMessage.data?.get("type") ?: ""))

        // Both checks run, so a message carrying both keys can show or refresh notifications and
        // also trigger a data reload.
        if (remoteMessage.data?.get("content") != null) showNotification(remoteMessage)
        if (remoteMessage.data?.get("type") != null) proceedMuteNotification(remoteMessage)
    }

    private fun proceedMuteNotification(remoteMessage: RemoteMessage) {
        // Type messages that arrive while the app is inactive are dropped, not queued.
        if (ActiveManager.isActive()) {
            val messageType = remoteMessage.data?.get("type")
            val gameId = remoteMessage.data?.get("game")
            // Unknown types and main_feed_changed do nothing; an author feed change also reloads
            // the active feed.
            when (messageType) {
                "active_feed_changed" -> GamesManager.ActiveFeedManagerFactory.reload()
                "author_feed_changed" -> {
                    GamesManager.AuthorFeedManagerFactory.reload()
                    GamesManager.ActiveFeedManagerFactory.reload()
                }
                "main_feed_changed" -> {
                }
                "history_feed_changed" -> {
                    GamesManager.HistoryFeedManagerFactory.reload()
                }
                "user_data_changed" -> {
                    UserManager.loadUser()
                }
                "game_changed" -> {
                    // A game_changed message without a game id is ignored.
                    gameId?.let {
                        GamesManager.getById(it).reload()
                    }
                }
            }
        }
    }

    private fun showNotification(message: RemoteMessage) {
        if (!ActiveManager.isActive()) {
            createNotificationChannel()
            val intent = Intent(this, MainActivity::class.java)
                .putExtra("notification", true)
            // These flags start MainActivity in a fresh task, clearing any existing one; the extra
            // marks the launch as coming from a notification.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
            val messageContent = message.data?.get("content")  // Поле контента из сообщения
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.avatar_placeholder)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(messageContent ?: "")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 1 makes each new notification replace the previous one rather than
            // stack.
            notificationManager.notify(1, builder.build())
        } else {
            // While the app is active, no system notification is shown; the in-app list is
            // reloaded instead.
            NotificationsManager.reloadNotifications()
        }
    }
}
