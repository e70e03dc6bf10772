/*
 * Tests of RatingActivity and RatingsManager against users created for each test: the header with
 * and without a loaded user, the list's order by wallet, the delayed nickname filter, the profile
 * opened from the header with its logout, and the page-by-page loading of all users.
 */
package app.zentevan.livme.ui

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.await
import app.zentevan.livme.click
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.RatingsManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.fetch
import app.zentevan.livme.finishedGame
import app.zentevan.livme.later
import app.zentevan.livme.signIn
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RatingTest : AppTest() {

    @Test
    fun headerBeforeTheUserLoadsShowsLevelZeroAndOpensNobody() {
        signIn(user())
        // Dropping the stored user after signIn leaves the header with nobody to show, so it reads
        // level 0 and btnMe starts nothing.
        UserManager.store(null)
        val r = launch(RatingActivity::class.java)
        await("0 level") { r.text(R.id.tvUserRating) }
        r.click(R.id.btnMe)
        assertNull(r.nextStarted())
    }

    @Test
    fun ratingListsUsersRichestFirstFiltersAndOpensProfiles() {
        // A shared prefix for this test's three nicknames; the suffixes c, a, b make the nickname
        // order differ from the order of creation.
        val stem = "rt${System.nanoTime() % 1000}"
        val poor = user(stem + "c")
        val rich = user(stem + "a")
        val me = user(stem + "b")
        finishedGame(author = me, player = rich) // rich 10 coins, me 5
        signIn(fetch(me))

        val r = launch(RatingActivity::class.java)
        val rows = r.findViewById<RecyclerView>(R.id.rvUserRating).adapter as RatingActivity.RatingsAdapter
        await { rows.filtered.containsAll(listOf(poor, rich, me)) }
        assertEquals(rows.filtered.sortedByDescending { it.wallet }, rows.filtered)
        assertEquals(listOf(me.nickname, "1 level", "5"), listOf(R.id.tvUserNick, R.id.tvUserRating, R.id.tvCoins).map { r.text(it) })

        // the filter is a case-insensitive nickname prefix, applied once typing pauses for 400 ms
        val all = rows.filtered.size
        val search = r.findViewById<EditText>(R.id.etSearch)
        fun type(s: String, pauseMs: Long) {
            search.setText(s)
            later(pauseMs)
        }
        // 300 ms is under the filter's 400 ms delay, so the list is not narrowed yet; the
        // upper-case stem then shows that the match ignores case.
        type(stem.uppercase(), 300)
        assertEquals(all, rows.filtered.size)
        type(stem.uppercase(), 450)
        // The filtered rows keep the list's order, richest first.
        assertEquals(listOf(rich, me, poor).map { it.nickname }, rows.filtered.map { it.nickname })
        // The whole nickname used as a prefix leaves only its owner.
        type(me.nickname, 450)
        assertEquals(listOf(me.nickname), rows.filtered.map { it.nickname })
        r.click(R.id.btnSearchClose)
        later(450)
        assertEquals(all, rows.filtered.size)

        // the own header opens one's own profile, where one can log out: that screen closes
        r.click(R.id.btnMe)
        val intent = r.nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, intent.component?.className)
        assertEquals(me.uuid, (intent.getSerializableExtra("obj") as User).uuid)
        val own = launch(ProfileActivity::class.java, intent)
        val f = own.supportFragmentManager.fragments.first { it is ProfileFragment }
        f.requireView().click(R.id.btnOptionsLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { own.isFinishing }
        assertFalse(AuthManager.isAuth())
    }

    @Test
    fun ratingsArePagedUntilAnEmptyPageAndAReloadBringsNewCoins() {
        // At least 22 users exist, more than one page of 20, so loading takes at least three
        // callbacks.
        repeat(21) { user("pg") }
        val me = user("pg")
        signIn(me)
        fun load(): List<Int> {
            val pages = ArrayList<Int>()
            RatingsManager.loadUsers({ _, _, users -> pages += users!!.size })
            // Loading goes on page by page until a page comes back empty.
            await { pages.lastOrNull() == 0 }
            return pages
        }
        val pages = load()
        assertTrue(pages.size >= 3)
        assertTrue(pages.dropLast(2).all { it == 20 } && pages[pages.size - 2] in 1..20 && pages.last() == 0)
        // allUsers ends up with as many users as all the pages gave together.
        assertEquals(pages.sum(), RatingsManager.allUsers.value!!.size)
        assertEquals(0, RatingsManager.allUsers.value!!.first { it == me }.wallet)

        finishedGame(author = user("pg"), player = me)
        // A second full load must replace the stored wallet of 0 for me with the 10 coins from the
        // finished game.
        load()
        await(10) { RatingsManager.allUsers.value!!.first { it == me }.wallet }
    }
}
