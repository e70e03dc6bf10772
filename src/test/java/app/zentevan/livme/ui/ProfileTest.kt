/*
 * Tests the profile pages. The first test reaches the profile through the main tabs, checks the
 * wallet and game stats, and follows every option to its screen through to a logout that asks
 * first. The second test drives the game-avatar picker and shows that the chosen avatar reaches
 * the server only when the screen is destroyed.
 */
package app.zentevan.livme.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.await
import app.zentevan.livme.click
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.fetch
import app.zentevan.livme.finishedGame
import app.zentevan.livme.signIn
import app.zentevan.livme.text
import app.zentevan.livme.user
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ProfileTest : AppTest() {

    @Test
    fun ownProfileShowsWalletAndStatsAndItsOptionsLeadOnUntilLogout() {
        val me = user("pf")
        // A finished game with this user as player gives the 1 win, 1 game and 10 coins checked
        // below.
        finishedGame(author = user("pa"), player = me)
        signIn(me)
        val main = launch(MainActivity::class.java)
        // Tab 4 shows pager page 3, the profile.
        main.findViewById<TabLayout>(R.id.tabsMain).getTabAt(4)!!.select()
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        assertEquals(3, pager.currentItem)
        // The profile view is found by fragment type in the activity's fragments.
        val v = main.supportFragmentManager.fragments.first { it is ProfileFragment }.requireView()
        await("You have 10 coins") { v.text(R.id.wallet) }
        assertEquals(me.nickname, v.text(R.id.tvNick))
        assertEquals("Avatar 1 level", v.text(R.id.lblRating))
        assertEquals(listOf("1", "1", "0"), listOf(R.id.lblWins, R.id.lblGames, R.id.lblLikes).map { v.text(it) })

        val options = v.findViewById<View>(R.id.containerOptions)
        listOf(R.id.btnOptionsEdit to EditProfileActivity::class, R.id.btnOptionsRules to RulesActivity::class,
                R.id.btnOptionsSettings to SettingsActivity::class, R.id.btnSelectAvatar to SelectAvatarActivity::class,
                R.id.btnCoinInfo to CoinsInfoActivity::class, R.id.btnRating to RatingActivity::class
        ).forEachIndexed { i, (id, screen) ->
            if (i < 3) v.click(R.id.btnOptions) // the first three are in the options overlay
            // The overlay is open only for the first three buttons; each tap then closes it and
            // starts that button's screen.
            assertEquals(if (i < 3) View.VISIBLE else View.GONE, options.visibility)
            v.click(id)
            assertEquals(View.GONE, options.visibility)
            assertEquals(screen.java.name, main.nextStarted()?.component?.className)
        }

        // logout asks first: Cancel keeps the session, Yes ends it and goes back to the feed
        v.click(R.id.btnOptions)
        v.click(R.id.btnOptionsLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(AuthManager.isAuth())
        v.click(R.id.btnOptionsLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Yes ends the session: the current user becomes null, and the main pager goes back to the
        // feed.
        await(null) { UserManager.currentUserLive.value }
        assertFalse(AuthManager.isAuth())
        assertEquals(View.GONE, options.visibility)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun chosenGameAvatarIsSentOnlyWhenTheScreenCloses() {
        val me = user("av")
        signIn(me)
        // The activity is built through its controller, so the test can drive the lifecycle itself
        // later.
        val screen = Robolectric.buildActivity(SelectAvatarActivity::class.java).setup()
        val rv = screen.get().findViewById<RecyclerView>(R.id.rvAvatar)
        // The picker lists six avatars.
        await(6) { rv.adapter!!.itemCount }
        // Positions whose holder is not bound count as not marked.
        fun marked() = (0 until 6).filter {
            rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.ivSelected)?.visibility == View.VISIBLE
        }
        await(listOf(0)) { marked() } // the current one, avatar-1
        // The test waits for the first image to load before tapping.
        await { rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.ivAvatar).drawable != null }
        // Each tap moves the single mark, first to position 2 and then to position 4.
        for (pick in listOf(2, 4)) {
            rv.findViewHolderForAdapterPosition(pick)!!.itemView.performClick()
            await(listOf(pick)) { marked() }
        }
        // The server still holds the first avatar while the screen is open.
        assertEquals("avatar-1", fetch(me).avatar)

        // Destroying the screen sends the last pick: position 4 is "avatar-5", just as position 0
        // is "avatar-1".
        screen.pause().stop().destroy()
        await("avatar-5") { UserManager.currentUserLive.value?.avatar }
        assertEquals("avatar-5", fetch(me).avatar)
    }
}
