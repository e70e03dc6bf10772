/*
 * Tests the notifications screen on real notifications from the server. One test opens it from the
 * feed's bell and checks the rows, their links to a profile and a game, marking as read after a
 * delay, and pull-to-refresh. The other feeds hand-made items to the adapter and checks the Today
 * and Earlier headers. row() binds a single position into a new holder, so each check sees what
 * binding that position alone produces.
 */
package app.zentevan.livme.ui

import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.zentevan.livme.AppTest
import app.zentevan.livme.Notification
import app.zentevan.livme.NotificationData
import app.zentevan.livme.NotificationDataType
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.game
import app.zentevan.livme.later
import app.zentevan.livme.page
import app.zentevan.livme.signIn
import app.zentevan.livme.text
import app.zentevan.livme.timeStamper
import app.zentevan.livme.ui.game.GameActivity
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Date

class NotificationsTest : AppTest() {

    /** Under Robolectric, DateUtils reads a paused clock that starts in 1970; the stand-in stamps real time. */
    @Before
    fun realClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /** Binds adapter position [i] of the list into a fresh row, as the RecyclerView does. */
    private fun NotificationsActivity.row(i: Int): View {
        val rv = findViewById<RecyclerView>(R.id.rvNotifications)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is used for every row.
        return adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView
    }

    /**
     * True only when the view is VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun bellOpensNotificationsWithUserAndGameLinksThatAreMarkedReadAfterFourSeconds() {
        val me = user()
        val friend = user()
        val game = game(friend, "Cats at noon", type = "assoc")
        api.makeFriend(friend.uuid, friend.token!!, me.uuid).execute()
        // Befriending first and then inviting gives two notifications, with the invite newest.
        api.invite(friend.uuid, friend.token!!, game.uuid, me.uuid).execute()
        signIn(me)

        val main = launch(MainActivity::class.java)
        val feed = main.window.decorView.page(R.id.vpMain, 0)
        await { feed.shown(R.id.ivUnreadNotification) }
        feed.findViewById<View>(R.id.btnNotifications).performClick()
        val notes = launch(NotificationsActivity::class.java, main.nextStarted())
        val rv = notes.findViewById<RecyclerView>(R.id.rvNotifications)
        // The two server notifications are the list.
        await(2) { rv.adapter!!.itemCount }

        val invite = notes.row(0)
        assertEquals("Today", invite.text(R.id.lblToday))
        assertEquals("${friend.nickname} invites you to the game ", invite.text(R.id.tvTitle))
        assertEquals("Cats at noon", invite.text(R.id.lblGame))
        val added = notes.row(1)
        // Only the first row of a group carries its header.
        assertFalse(added.shown(R.id.lblToday))
        assertEquals("${friend.nickname} added you as a friend", added.text(R.id.tvTitle))

        val title = added.findViewById<TextView>(R.id.tvTitle)
        // single() also asserts that the title holds exactly one link, the friend's name.
        val span = (title.text as Spanned).getSpans(0, title.text.length, ClickableSpan::class.java).single()
        span.onClick(title)
        val profile = notes.nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertEquals(friend.uuid, (profile.getSerializableExtra("obj") as User).uuid)
        invite.findViewById<View>(R.id.ivGame).performClick()
        val opened = notes.nextStarted()!!
        assertEquals(GameActivity::class.java.name, opened.component?.className)
        assertEquals(game.uuid, opened.getStringExtra("uuid"))

        later(3000)
        assertEquals(true, NotificationsManager.unreadNotificationLive.value)
        later()
        // At 3 s the items are still unread; after the next later() the bell marker goes away,
        // which places the marking between those two times.
        await { !feed.shown(R.id.ivUnreadNotification) }

        // pull to refresh shows what came since
        api.invite(friend.uuid, friend.token!!, game.uuid, me.uuid).execute()
        val srl = notes.findViewById<SwipeRefreshLayout>(R.id.srl)
        // The refresh listener is a private field, so reflection reaches it to trigger a refresh
        // as a pull would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new invite makes three items.
        await(3) { rv.adapter!!.itemCount }
        // The spinner stops once the load ends.
        assertFalse(srl.isRefreshing)
        // The fresh invite is unread, so the bell marker returns.
        await { feed.shown(R.id.ivUnreadNotification) }
    }

    @Test
    fun todayItemsComeUnderTodayAndOlderOnesUnderEarlier() {
        signIn(user())
        val notes = launch(NotificationsActivity::class.java)
        // Waiting until the server's empty list has arrived keeps a late load from replacing the
        // data set by hand below.
        await { NotificationsManager.notificationsLive.value?.isEmpty() == true }
        fun note(created: String) = Notification(created, created, true, "Hello", null, hashMapOf())
        // The today stamp carries a six-digit fraction and the old one has none; isToday() handles
        // both forms.
        val today = timeStamper.format(Date()) + ".123456"
        val old = "2020-01-02T03:04:05"
        assertTrue(note(today).isToday())
        assertFalse(note(old).isToday())

        val adapter = notes.findViewById<RecyclerView>(R.id.rvNotifications).adapter as NotificationsFragment.NotificationsAdapter
        // Two today and two old items give headers only on the first of each group: Today, none,
        // Earlier, none.
        adapter.updateData(listOf(note(today), note(today), note(old), note(old)))
        val headers = (0..3).map { i -> notes.row(i).let { if (it.shown(R.id.lblToday)) it.text(R.id.lblToday) else null } }
        assertEquals(listOf("Today", null, "Earlier", null), headers)
        // With the order reversed, the old item heads the list as Earlier, and the today item
        // after it shows no header.
        adapter.updateData(listOf(note(old), note(today)))
        assertEquals("Earlier", notes.row(0).text(R.id.lblToday))
        assertFalse(notes.row(1).shown(R.id.lblToday))
        // a user action without data: the app's avatar, and the name opens nobody
        adapter.updateData(listOf(note(today).apply { content = "{user} left"; actions["user"] = NotificationData(null, NotificationDataType.user) }))
        val left = notes.row(0)
        assertTrue(left.shown(R.id.ivAvatarBig))
        val name = left.findViewById<TextView>(R.id.tvTitle)
        (name.text as Spanned).getSpans(0, name.length(), ClickableSpan::class.java).single().onClick(name)
        // A name link with no user behind it starts nothing.
        assertNull(notes.nextStarted())
    }
}
