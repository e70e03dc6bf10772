package app.zentevan.livme.ui

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.Rest
import app.zentevan.livme.putObj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlienProfileTest : AppTest() {

    @Test
    fun anotherUsersProfileShowsStatsFriendButtonAndTheirGames() {
        val other = newUser("al")
        val host = newUser("al")
        val me = newUser("al")
        val authored = newGame(other, 2)
        val active = newGame(host, 3)
        answer(other, active)
        Rest.instance().like(host.uuid, host.token!!, authored).execute()
        signIn(me)

        val screen = launch(ProfileActivity::class.java, Intent().putObj(other))
        val f = screen.supportFragmentManager.fragments.first { it is AlienProfileFragment }
        val v = f.requireView()
        await("2") { v.text(R.id.lblGames) }
        assertEquals(other.nickname, v.text(R.id.tvNick))
        assertEquals(listOf("1", "0", "1"), listOf(R.id.lblLevel, R.id.lblWins, R.id.lblLikes).map { v.text(it) })

        fun games(): List<String>? = ((v.findViewById<RecyclerView>(R.id.rvGames).adapter)
                as FeedGameFragment.GridGamesAdapter).currentList?.toList()
        await(listOf(authored)) { games() }
        v.click(R.id.btnYourActiveGames)
        await(listOf(active)) { games() }
        assertTrue(v.findViewById<android.view.View>(R.id.btnYourActiveGames).isSelected)
        v.click(R.id.btnYourGames)
        await(listOf(authored)) { games() }

        val add = screen.getString(R.string.add_to_friends)
        val remove = screen.getString(R.string.delete_from_friends)
        assertEquals(add, v.text(R.id.btnFriends))
        v.click(R.id.btnFriends)
        await(remove) { v.text(R.id.btnFriends) }
        assertEquals(listOf(other.uuid), fetch(me).friends)
        v.click(R.id.btnFriends)
        await(add) { v.text(R.id.btnFriends) }
        assertEquals(emptyList<String>(), fetch(me).friends)
    }
}
