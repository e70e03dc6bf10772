package app.zentevan.livme.ui.game

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.answer
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.fetch
import app.zentevan.livme.game
import app.zentevan.livme.putObj
import app.zentevan.livme.rowWith
import app.zentevan.livme.shows
import app.zentevan.livme.signIn
import app.zentevan.livme.ui.BasicActivity
import app.zentevan.livme.ui.ProfileActivity
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Test

class GameUsersListTest : AppTest() {

    /** Every user shows once loaded, and a tap on the row opens that user's profile. */
    private fun BasicActivity.listsAndOpens(users: List<User>) {
        val rv = findViewById<RecyclerView>(R.id.rvUsers)
        await { users.all { rv.shows(it.nickname) } }
        for (u in users) {
            rv.rowWith(u.nickname).performClick()
            val next = nextStarted()!!
            assertEquals(ProfileActivity::class.java.name, next.component!!.className)
            assertEquals(u.uuid, (next.getSerializableExtra("obj") as User).uuid)
        }
    }

    @Test
    fun likesAndPlayersOfAGameLoadOnDemandAndOpenTheirProfiles() {
        val author = user("a"); val fans = listOf(user("f"), user("h")); val players = listOf(user("p"), user("q"))
        val g0 = game(author, "sunset", players = 3)
        fans.forEach { api.like(it.uuid, it.token!!, g0.uuid).execute() }
        players.forEach { answer(it, g0, "text of ${it.nickname}") }
        signIn(author)
        val g = fetch(g0, author)
        launch(LikesListActivity::class.java, Intent().putObj(g)).listsAndOpens(fans)
        launch(PlayersListActivity::class.java, Intent().putObj(g)).listsAndOpens(players)
    }
}
