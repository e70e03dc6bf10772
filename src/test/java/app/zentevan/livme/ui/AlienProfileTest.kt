/*
 * Checks another user's profile as a signed-in user would see it. The test covers the nickname and
 * stats, the switch between that user's authored and active games, and adding and removing the
 * user as a friend at the backend.
 */
package app.zentevan.livme.ui

import android.content.Intent
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.answer
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.click
import app.zentevan.livme.fetch
import app.zentevan.livme.game
import app.zentevan.livme.ids
import app.zentevan.livme.putObj
import app.zentevan.livme.signIn
import app.zentevan.livme.text
import app.zentevan.livme.user
import app.zentevan.livme.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlienProfileTest : AppTest() {

    @Test
    fun anotherUsersProfileShowsStatsFriendButtonAndTheirGames() {
        val other = user("al")
        val host = user("al")
        val me = user("al")
        // other ends up with one authored game, one answer in host's game and one like on the
        // authored game. The values checked below rest on this: 2 games and 1 like.
        val authored = game(other, players = 2)
        val active = game(host, players = 3)
        answer(other, active)
        api.like(host.uuid, host.token!!, authored.uuid).execute()
        signIn(me)

        val screen = launch(ProfileActivity::class.java, Intent().putObj(other))
        val f = screen.supportFragmentManager.fragments.first { it is AlienProfileFragment }
        val v = f.requireView()
        await("2") { v.text(R.id.lblGames) }
        assertEquals(other.nickname, v.text(R.id.tvNick))
        assertEquals(listOf("1", "0", "1"), listOf(R.id.lblLevel, R.id.lblWins, R.id.lblLikes).map { v.text(it) })

        // Reads the ids in the list's current paged list; the two tab buttons change which games
        // fill it.
        fun games() = ids(v.view(R.id.rvGames))
        await(listOf(authored.uuid)) { games() }
        v.click(R.id.btnYourActiveGames)
        await(listOf(active.uuid)) { games() }
        assertTrue(v.view(R.id.btnYourActiveGames).isSelected)
        v.click(R.id.btnYourGames)
        await(listOf(authored.uuid)) { games() }

        val add = screen.getString(R.string.add_to_friends)
        val remove = screen.getString(R.string.delete_from_friends)
        assertEquals(add, v.text(R.id.btnFriends))
        v.click(R.id.btnFriends)
        await(remove) { v.text(R.id.btnFriends) }
        // A fresh fetch of me confirms the friend change at the backend, not just on the button.
        assertEquals(listOf(other.uuid), fetch(me).friends)
        v.click(R.id.btnFriends)
        await(add) { v.text(R.id.btnFriends) }
        assertEquals(emptyList<String>(), fetch(me).friends)
    }
}
