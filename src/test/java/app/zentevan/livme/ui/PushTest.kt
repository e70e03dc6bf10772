/*
 * Robolectric tests of FirebaseService: a new token and RemoteMessages go straight to one created
 * service, and the effects are read from UserManager, NotificationsManager, GamesManager and the
 * shadow NotificationManager. Both tests switch between a screen in front and none, as
 * ActiveManager.isActive() reports it, because what a message does depends on that.
 */
package app.zentevan.livme.ui

import android.app.NotificationManager
import android.content.Context
import app.zentevan.livme.AppTest
import app.zentevan.livme.FirebaseService
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.data.ActiveManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.game
import app.zentevan.livme.signIn
import app.zentevan.livme.user
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * Built lazily and only once for each test, so onNewToken and every push reach the same
     * service, which create() has already started.
     */
    private val service by lazy { Robolectric.buildService(FirebaseService::class.java).create().get() }
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())
    /**
     * A getter, so each read lists the notifications posted up to that moment.
     */
    private val shown get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Screens that earlier tests of this JVM left started would count as "in front": forget them. */
    @Test
    fun tokenIsSentOnceSignedInAndContentShowsANotificationOnlyInTheBackground() {
        // A fresh value each run, so a token that an earlier test left in UserManager.sentFirebase
        // can not match it.
        val token = "token-" + System.nanoTime()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        service.onNewToken(token)
        waitFor(500)
        // The token was given before anyone signed in, so it is still unsent after 500 ms; only
        // signIn makes it go out.
        assertNotEquals(token, UserManager.sentFirebase)
        val me = user()
        signIn(me)
        await(token) { UserManager.sentFirebase }

        // in front: the list is reloaded instead
        val friend = user()
        api.makeFriend(friend.uuid, friend.token!!, me.uuid).execute()
        assertTrue(ActiveManager.isActive())
        push("content" to "New friend")
        await(1) { NotificationsManager.notificationsLive.value?.size }
        assertTrue(shown.isEmpty())

        // Pausing and stopping the only started screen leaves nothing in front, so the next
        // content message must become exactly one notification, as single() demands.
        main.pause().stop()
        assertFalse(ActiveManager.isActive())
        push("content" to "You were invited")
        val note = shown.single()
        assertEquals("You were invited", shadowOf(note).contentText)
        // The tap intent leads to MainActivity, which in turn starts NotificationsActivity.
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val opened = launch(MainActivity::class.java, tap).nextStarted()
        assertEquals(NotificationsActivity::class.java.name, opened?.component?.className)
    }

    @Test
    fun typeMessagesReloadTheUserOrTheGameWhileInFrontAndAreDroppedOtherwise() {
        val me = user()
        signIn(me)
        val game = GamesManager.getById(game(me).uuid).apply { reload() }
        await { game.value != null }
        api.updateMe(me.uuid, me.token!!, hashMapOf("name" to "Ann")).execute()
        api.like(me.uuid, me.token!!, game.uuid).execute()

        // No screen has been started in this test, so the message is dropped and the stale likes
        // stay empty.
        push("type" to "game_changed", "game" to game.uuid)
        waitFor(500)
        assertEquals(0, game.value!!.likes.size)

        // Any started screen counts as in front, not only one that shows this game or user.
        launch(SettingsActivity::class.java)
        push("type" to "game_changed", "game" to game.uuid)
        push("type" to "user_data_changed")
        await(listOf(me.uuid)) { game.value!!.likes }
        await("Ann") { UserManager.currentUserLive.value?.name }
    }
}
