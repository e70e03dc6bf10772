/*
 * Tests InviteFriendsActivity in its two uses: inviting friends found by a nickname search to a
 * game, and, when opened from a voting game's waiting label, notifying the players who have not
 * voted yet. Both tests then count the invite notifications that each user has on the server.
 */
package app.zentevan.livme.ui.game

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.answer
import app.zentevan.livme.answerOf
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.fetch
import app.zentevan.livme.game
import app.zentevan.livme.openGame
import app.zentevan.livme.putObj
import app.zentevan.livme.rowWith
import app.zentevan.livme.shows
import app.zentevan.livme.signIn
import app.zentevan.livme.ui.InviteFriendsActivity
import app.zentevan.livme.user
import app.zentevan.livme.view
import app.zentevan.livme.vote
import org.junit.Assert.*
import org.junit.Test

class InviteFriendsTest : AppTest() {

    /**
     * Counts this user's notifications whose text holds "invites you", which both the invites and
     * the reminders to vote produce here.
     */
    private fun invites(u: User) =
        api.listNotifications(u.uuid, u.token!!).execute().body()!!.count { it.content!!.contains("invites you") }

    private fun RecyclerView.box(u: User) = rowWith(u.nickname).findViewById<CheckBox>(R.id.cbFriend)

    @Test
    fun friendsFoundWithTheSearchAreInvitedToTheGame() {
        // ann and anton share the prefix an; bob does not.
        val me = user("a"); val ann = user("ann"); val anton = user("anton"); val bob = user("bob")
        listOf(ann, anton, bob).forEach { api.makeFriend(me.uuid, me.token!!, it.uuid).execute() }
        val g = game(me, "sunset")
        signIn(me)
        val act = launch(InviteFriendsActivity::class.java, Intent().putObj(g).putExtra("flag", false))
        val rv = act.findViewById<RecyclerView>(R.id.rvFriends)
        await(3) { rv.childCount }
        // Nothing is checked yet, so there is nothing to send.
        assertFalse(act.view(R.id.btnSend).isEnabled)

        // The upper-case query still matches both names that start with an, so the search ignores
        // case.
        act.findViewById<EditText>(R.id.etSearch).setText("AN")
        await { rv.childCount == 2 && !rv.shows(bob.nickname) }
        rv.box(ann).performClick()
        rv.box(anton).performClick()
        assertTrue(act.view(R.id.btnSend).isEnabled)
        act.click(R.id.btnSend)
        await { act.isFinishing }
        // One invite for each checked friend, none for bob.
        assertEquals(listOf(1, 1, 0), listOf(ann, anton, bob).map { invites(it) })
    }

    @Test
    fun waitingLabelOfAVotingGameNotifiesThePlayersWhoHaveNotVoted() {
        val author = user("a"); val voted = user("v"); val p2 = user("p"); val p3 = user("q")
        val g = game(author, "sunset", players = 3)
        listOf(voted, p2, p3).forEach { answer(it, g, "text of ${it.nickname}") }
        // Three players answered, which fills the game and starts voting; one of them has voted.
        vote(voted, g, answerOf(g, author))
        signIn(author)
        val screen = openGame(fetch(g, author))
        assertEquals(screen.getString(R.string.status_voting), screen.text(R.id.tvGameStatus))
        assertEquals("Players (3)", screen.text(R.id.lblPlayers))
        // The delete button is hidden once the game has players.
        assertEquals(View.INVISIBLE, screen.view(R.id.btnDeleteGame).visibility)
        assertEquals("Waiting for 2 players", screen.text(R.id.lblNotVoted))

        screen.click(R.id.lblNotVoted)
        val act = launch(InviteFriendsActivity::class.java, screen.nextStarted())
        // In this use the screen has its own title and no search.
        assertEquals(act.getString(R.string.ttl_notify_players), act.text(R.id.ttl))
        assertEquals(View.GONE, act.view(R.id.containerSearch).visibility)
        val rv = act.findViewById<RecyclerView>(R.id.rvFriends)
        await(3) { rv.childCount }
        // The player who voted can not be picked; those who have not voted are checked from the
        // start.
        assertFalse(rv.box(voted).isEnabled || rv.box(voted).isChecked)
        assertTrue(rv.box(p2).isChecked && rv.box(p3).isChecked)
        act.click(R.id.btnSend)
        await { act.isFinishing }
        // Only the two who have not voted get a notification.
        assertEquals(listOf(0, 1, 1), listOf(voted, p2, p3).map { invites(it) })
    }
}
