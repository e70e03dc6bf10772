/*
 * Tests the main screen with real server data made per test. Each test creates users and games
 * with unique tags, signs someone in or stays a guest, then drives the feed, the tabs and the My
 * games lists through their views. The helpers find the feed page, click a view and return the
 * intent it started. refreshed() records which adapter positions get updated, which shows that a
 * changed game is refreshed only where it stands. The feed factory keeps its query and type
 * between runs, so each search resets them first.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.*
import app.zentevan.livme.R
import app.zentevan.livme.data.*
import app.zentevan.livme.ui.game.PlayersListActivity
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The main screen: its tabs, the games feed (page 0) and My games (page 1). */
class MainTest : AppTest() {

    private lateinit var main: MainActivity
    private lateinit var feed: View
    /**
     * This looks the list up again on every read, so it follows the feed page currently held.
     */
    private val rv get() = feed.view(R.id.rvGames)

    private fun openFeedAndSearch(text: String) {
        // The factory object keeps its query and type across launches, so both are reset before
        // the screen reads them.
        GamesManager.MainFeedManagerFactory.apply { query = null; type = GameFilter.new_ }
        main = launch(MainActivity::class.java)
        // Page 0 of the main pager is the games feed.
        feed = main.window.decorView.page(R.id.vpMain, 0)
        feed.view(R.id.btnSearch).performClick()
        feed.findViewById<EditText>(R.id.etSearch).setText(text)
        // later() lets the typed search run before the test reads the list.
        later()
    }

    /**
     * The !! fails the test if the click started nothing.
     */
    private fun View.opens(id: Int): Intent = view(id).performClick().let { main.nextStarted()!! }
    private fun View.opensScreen(id: Int) = opens(id).component!!.className
    /**
     * Share opens a chooser, and the shared text is read from the intent inside it.
     */
    private fun View.shares(id: Int) = opens(id).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    /** The positions that the list's adapter refreshes from now on. */
    private fun refreshed(rv: View) = ArrayList<Int>().also { changed ->
        (rv as RecyclerView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only start positions are kept; changes made before the observer is registered are
            // not counted.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changed += positionStart }
        })
    }

    @Test
    fun userSearchesByTextAndTagFiltersLikesAndOpensWhatTheFeedShows() {
        val (a, b, c) = List(3) { user() }
        // A unique tag means only this test's games match the search.
        val t = "t" + uid()
        val g1 = game(a, "Sunset", "#$t #b$t")
        val g2 = game(a, "Hidden phrase", "#$t", "assoc")
        // c answering g1 moves it to Started, and c appears among its players.
        answer(c, g1)
        // The invite gives b an unread notification, and the line after it empties the shared
        // list, so the marker checked below must come from a fresh load.
        api.invite(a.uuid, a.token!!, g2.uuid, b.uuid).execute()
        NotificationsManager.notificationsLive.value = listOf()
        signIn(b)
        openFeedAndSearch(t)

        // Newest first: g2 was created after g1.
        await(listOf(g2.uuid, g1.uuid)) { ids(rv) }
        val r = rows(rv)
        assertEquals(listOf("Recruiting", "Started"), r.map { it.text(R.id.tvStatus) })
        assertEquals(listOf("Hidden phrase", "Play", c.nickname), listOf(r[0].text(R.id.lblGame), r[0].text(R.id.tvType), r[1].text(R.id.players)))
        await { feed.view(R.id.ivUnreadNotification).visibility == View.VISIBLE }

        r[0].view(R.id.btnLike).performClick()
        await(listOf(b.uuid)) { fetch(g2).likes }
        // Rows are read again because the like may rebind the row.
        rows(rv)[0].view(R.id.btnLike).performClick()
        await(listOf()) { fetch(g2).likes }

        val tag = rows(rv)[1].findViewById<TextView>(R.id.tvTag)
        (tag.text as Spanned).getSpans(0, tag.length(), ClickableSpan::class.java).last().onClick(tag)
        await(listOf(g1.uuid)) { ids(rv) }
        val changed = refreshed(rv)
        rows(rv)[0].view(R.id.btnLike).performClick() // the game moved up is refreshed where it stands, and only there
        await(R.drawable.ic_like_1) { shadowOf(rows(rv)[0].findViewById<ImageView>(R.id.btnLike).drawable).createdFromResId }
        assertEquals(setOf(0), changed.toSet())
        assertEquals("b$t", feed.text(R.id.etSearch))
        val filter = feed.findViewById<CheckBox>(R.id.cbFilter)
        assertTrue(filter.isChecked)
        filter.isChecked = false // played games: none has this tag
        await(listOf()) { ids(rv) }
        assertEquals(View.VISIBLE, feed.view(R.id.lblEmpty).visibility)
        filter.isChecked = true
        await(listOf(g1.uuid)) { ids(rv) }

        val row = rows(rv)[0]
        assertEquals(fetch(g1).share_link, row.shares(R.id.btnShare))
        assertEquals(g1.uuid, (row.opens(R.id.btnInvite).getSerializableExtra("obj") as Game).uuid)
        assertEquals(g1.uuid, row.opens(R.id.ivMedia).getStringExtra("uuid"))
        assertEquals(a.uuid, (row.opens(R.id.ivUserAvatar).getSerializableExtra("obj") as User).uuid)
        ((rv as RecyclerView).getChildViewHolder(row) as SearchGameFeedFragment.GamesAdapter.VH).bind(fetch(g1).copy(author = null))
        row.view(R.id.ivUserAvatar).performClick() // a game without author opens nobody
        assertNull(main.nextStarted())
        assertEquals(PlayersListActivity::class.java.name, row.opensScreen(R.id.playersContainer))
        assertEquals(ImagePickerActivity::class.java.name, feed.opensScreen(R.id.btnCamera))
        assertEquals(RatingActivity::class.java.name, feed.opensScreen(R.id.btnRatin))

        // The first Back closes the search bar; only the second one finishes the screen.
        main.onBackPressed()
        assertEquals(View.GONE, feed.view(R.id.containerSearch).visibility)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun guestWhoLikesIsAskedToSignInAndNothingIsSent() {
        val g = game(user(), "Lonely", "#g" + uid())
        // drop(1) removes the leading '#', so the search text is the bare tag.
        openFeedAndSearch(g.tag.drop(1))
        await(listOf(g.uuid)) { ids(rv) }
        rows(rv)[0].view(R.id.btnLike).performClick()
        await { main.shows(main.getString(R.string.need_auth)) }
        assertEquals(listOf<String>(), fetch(g).likes)
        // For a guest, tapping a game's picture opens sign-in.
        assertEquals(AuthActivity::class.java.name, rows(rv)[0].opensScreen(R.id.ivMedia))
    }

    @Test
    fun feedAsksForTheNextPagesAsRowsShowUntilAnEmptyPage() {
        val a = user()
        val t = "p" + uid()
        val games = List(12) { game(a, "Game $it", "#$t") }
        openFeedAndSearch(t)
        // All twelve games must arrive newest first; rows(rv) is read on each pass before the ids.
        await(games.reversed().map { it.uuid }) { rows(rv); ids(rv) }
    }

    @Test
    fun guestTabsAskForSignInAndSigningInReloadsTheUserAndFeeds() {
        val b = user()
        val g = game(b, "Mine", "#m" + uid())
        openFeedAndSearch(g.tag.drop(1))
        await(listOf(g.uuid)) { ids(rv) }
        val tabs = main.findViewById<TabLayout>(R.id.tabsMain)
        val pages = main.findViewById<ViewPager>(R.id.vpMain)
        assertEquals(5, tabs.tabCount)
        // For a guest, tabs 1 to 4 each start sign-in, and the pager stays on page 0.
        val auth = (1..4).map { tabs.getTabAt(it)!!.select(); main.nextStarted()!! }
        assertEquals(List(4) { AuthActivity::class.java.name }, auth.map { it.component!!.className })
        assertEquals(0, pages.currentItem)

        AuthManager.store(app, b)
        // Storing b and then answering the first sign-in request with OK is how the screen learns
        // that the user signed in.
        shadowOf(main).receiveResult(auth[0], Activity.RESULT_OK, null)
        await(b.uuid) { UserManager.currentUserLive.value?.uuid }
        await(listOf()) { ids(rv) } // signed in, one's own games leave the new-games feed

        // Tab 2 has no page, so tabs 3 and 4 map to pages 2 and 3; tab 2 starts game creation
        // instead.
        for ((tab, page) in listOf(1 to 1, 3 to 2, 4 to 3, 0 to 0)) {
            tabs.getTabAt(tab)!!.select()
            assertEquals(page, pages.currentItem)
        }
        tabs.getTabAt(2)!!.select()
        assertEquals(CreateGameActivty::class.java.name, main.nextStarted()!!.component!!.className)
    }

    @Test
    fun aRejectedTokenSignsTheUserOutAndAsksToSignInAgain() {
        // The server rejects the "stale" token, so loading the user fails with that response.
        signIn(user().apply { token = "stale" })
        main = launch(MainActivity::class.java)
        await { main.shows(main.getString(R.string.err_need_reauth)) }
        assertFalse(AuthManager.isAuth())
        assertNull(UserManager.currentUserLive.value)
    }

    @Test
    fun myGamesListAuthoredActiveAndPlayedGamesInTheirTabs() {
        val (u, o) = List(2) { user() }
        val mine = game(u, "Mine", "#mine")
        val active = game(o, "Theirs", "#theirs")
        answer(u, active)
        // With one player, u's answer fills the game, and the vote then brings it to Results.
        val done = game(o, "Done", "#done", players = 1)
        answer(u, done)
        vote(u, done, answerOf(done, o))
        api.invite(o.uuid, o.token!!, active.uuid, u.uuid).execute()
        NotificationsManager.notificationsLive.value = listOf()
        signIn(u)

        main = launch(MainActivity::class.java)
        main.findViewById<TabLayout>(R.id.tabsMain).getTabAt(1)!!.select()
        val page = main.window.decorView.page(R.id.vpMain, 1)
        // The inner pager of My games holds three lists: authored, active and played.
        val feeds = (0..2).map { page.page(R.id.vpTabs, it) }
        val lists = feeds.map { it.view(R.id.rvGames) }
        await(listOf(listOf(mine.uuid), listOf(active.uuid), listOf(done.uuid))) { lists.map { ids(it) } }
        val cards = lists.map { rows(it)[0] }
        assertEquals(listOf("Recruiting", "Started", "Results"), cards.map { it.text(R.id.lblStatus) })
        // Own games hide the author strip.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), cards.map { it.view(R.id.containerAuthor).visibility })
        await { page.view(R.id.ivUnreadNotification).visibility == View.VISIBLE }

        // Each button moves the inner pager to its list and marks itself selected.
        for ((button, index) in listOf(R.id.btnYourMarkedGames to 2, R.id.btnYourActiveGames to 1)) {
            page.view(button).performClick()
            assertEquals(index, page.findViewById<ViewPager>(R.id.vpTabs).currentItem)
            assertTrue(page.view(button).isSelected)
        }
        assertEquals(active.uuid, (cards[1].opens(R.id.btnInvite).getSerializableExtra("obj") as Game).uuid)
        assertEquals(fetch(active).share_link, cards[1].shares(R.id.btnSend))
        ((lists[1] as RecyclerView).getChildViewHolder(cards[1]) as FeedGameFragment.GridGamesAdapter.VH).bind(active.copy(author = null))
        cards[1].view(R.id.ivUserAvatar).performClick()
        assertNull(main.nextStarted())
        assertEquals(ImagePickerActivity::class.java.name, page.opensScreen(R.id.btnCamera))
        assertEquals(RatingActivity::class.java.name, page.opensScreen(R.id.btnRatin))

        val more = game(u, "More", "#mine")
        // The refresh listener is private, so reflection calls it as a pull-down would; "more" is
        // created after the first load and shows only after this refresh, on top.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(feeds[0].view(R.id.srl), "mListener").onRefresh()
        await(listOf(more.uuid, mine.uuid)) { ids(lists[0]) }
        // Rows are laid out before the observer is registered, so only the update below is
        // counted.
        rows(lists[0])
        val changed = refreshed(lists[0])
        answer(o, mine)
        pushed(mine) // the card moved down is refreshed where it stands, and only there
        await("Started") { rows(lists[0])[1].text(R.id.lblStatus) }
        assertEquals(setOf(1), changed.toSet())
    }
}
