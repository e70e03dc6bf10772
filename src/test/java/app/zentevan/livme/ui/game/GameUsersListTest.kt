/*
 * Tests the two user lists of a game, likes and players. Every user in them shows and opens a
 * profile, and a row whose user arrives late still shows the user of its own position after its
 * holder is reused.
 */
package app.zentevan.livme.ui.game

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.answer
import app.zentevan.livme.data.AnotherUserManager
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.fetch
import app.zentevan.livme.game
import app.zentevan.livme.putObj
import app.zentevan.livme.rowWith
import app.zentevan.livme.shows
import app.zentevan.livme.signIn
import app.zentevan.livme.text
import app.zentevan.livme.ui.BasicActivity
import app.zentevan.livme.ui.ProfileActivity
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Test

class GameUsersListTest : AppTest() {

    /** Every user shows once loaded, and a tap on the row opens that user's profile. */
    private fun BasicActivity.listsAndOpens(users: List<User>) {
        val rv = findViewById<RecyclerView>(R.id.rvUsers)
        // Waits for all rows before any click, so each click finds its row.
        await { users.all { rv.shows(it.nickname) } }
        for (u in users) {
            rv.rowWith(u.nickname).performClick()
            // Each click must start a screen of its own, for the user of that row.
            val next = nextStarted()!!
            assertEquals(ProfileActivity::class.java.name, next.component!!.className)
            assertEquals(u.uuid, (next.getSerializableExtra("obj") as User).uuid)
        }
    }

    @Test
    fun likesAndPlayersOfAGameLoadOnDemandAndOpenTheirProfiles() {
        val author = user("a"); val fans = listOf(user("f"), user("h")); val players = listOf(user("p"), user("q"))
        // Room for three players but only two answers, so the game is not full.
        val g0 = game(author, "sunset", players = 3)
        fans.forEach { api.like(it.uuid, it.token!!, g0.uuid).execute() }
        players.forEach { answer(it, g0, "text of ${it.nickname}") }
        signIn(author)
        val g = fetch(g0, author)
        launch(LikesListActivity::class.java, Intent().putObj(g)).listsAndOpens(fans)
        launch(PlayersListActivity::class.java, Intent().putObj(g)).listsAndOpens(players)
    }

    @Test
    fun aRowScrolledOnBeforeItsUserLoadsKeepsTheUserOfItsPlace() {
        signIn(user())
        // The activity only lends a context; both adapters are built and tested on a separate
        // RecyclerView below.
        val act = launch(LikesListActivity::class.java, Intent().putObj(fetch(game(user()))))
        for (adapter in listOf<(List<String>) -> RecyclerView.Adapter<*>>({ LikesListActivity.LikesAdapter(act, it) }, { PlayersListActivity.LikesAdapter(act, it) })) {
            val (slow, a, b) = listOf(user("s"), user("a"), user("b"))
            // a and b are in AnotherUserManager's store before the list binds and slow is not, so
            // only slow's row waits for a load.
            AnotherUserManager.storeUsers(listOf(fetch(a), fetch(b)))
            waitFor(0)
            // No view cache and a height of one pixel keep just one row laid out, so holders are
            // reused for later rows.
            val rv = RecyclerView(act).apply { layoutManager = LinearLayoutManager(act); setItemViewCacheSize(0) }
            rv.adapter = adapter(listOf(slow.uuid, a.uuid, b.uuid))
            for (i in 0..2) { // one row shows at a time, its holder goes on to the row after next
                rv.scrollToPosition(i)
                rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY))
                rv.layout(0, 0, 320, 1)
            }
            // Once slow's user has loaded, that late result must not rewrite the reused holder now
            // at position 2.
            await { AnotherUserManager.getLiveUser(slow.uuid).value != null }
            assertEquals(b.nickname, rv.findViewHolderForAdapterPosition(2)!!.itemView.text(R.id.tvUserNick))
        }
    }
}
