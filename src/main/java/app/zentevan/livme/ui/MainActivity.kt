/*
 * Runs the app's main screen: four fragments sit in vpMain, while a five-tab bar is driven by
 * vpFake. Tab 2 has no page, so positions are shifted by one in both directions to keep the tab
 * bar and vpMain in step. Observers on the current user and the push token resend the token
 * whenever both auth and a token exist. A failed-auth signal logs the user out. Results from the
 * auth, main and camera screens refresh data or forward the picked image path.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.data.PushManager
import app.zentevan.livme.data.UserManager

import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BasicActivity() {
    override fun getLayId(): Int = R.layout.activity_main
    override fun onBackPressed() {
        // On the first page, the fragment decides: the default back handling runs only when its
        // onBackPressed returns true.
        if (vpMain.currentItem == 0) {
            val fr = (vpMain.adapter as Utils.FragmentsAdapter).getItem(0)
            if ((fr as BasicFragment).onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onInit() {
        // Runs before the observers and tab listener below, which all rely on AuthManager.isAuth.
        AuthManager.init(this)

        initViews()

        // Подключаем слушателей к пользователю и к пушам
        UserManager.currentUserLive.observe(
            this,
            Observer {
                // User changes resend the token and reload notifications only for an authorized
                // user.
                if (AuthManager.isAuth()) {
                    sendPush()
                    NotificationsManager.reloadNotifications()
                }
            }
        )

        // The token and the user may arrive in either order, and each path ends in sendPush, which
        // checks for both.
        PushManager.tokenLive.observe(
            this,
            Observer {
                sendPush()
            }
        )

        UserManager.loadUser()

        // Launching with the boolean extra "notification" set to true goes straight to
        // notifications.
        if (intent.getBooleanExtra("notification", false)) {
            NavigationUtils.openNotifications(this)
        }

        // Each unauthorized signal logs out and tells the user to sign in again.
        AuthManager.unauthLive.observe(
            this,
            Observer {
                AuthManager.logout(this)
                Snackbar.make(vpMain, getString(R.string.err_need_reauth), Snackbar.LENGTH_SHORT).show()
            }
        )
    }

    private fun initViews() {
        // vpFake's five pages exist only to give the tab layout five tabs.
        vpFake.adapter = Utils.FakePagerAdapter(this, 5)
        // A limit of 4 is more than the three other pages, so none of the four fragments is
        // dropped while swiping.
        vpMain.offscreenPageLimit = 4
        vpMain.adapter = Utils.FragmentsAdapter(
            supportFragmentManager,
            arrayListOf<Fragment>(
                SearchGameFeedFragment(), ActiveGameFeedsFragment(), LevelFragment(), ProfileFragment()
            )
        )
        vpMain.addOnPageChangeListener(
            Utils.PageChangeListener { position ->
                // Вкладка 2 не имеет своей страницы, поэтому позиции после неё сдвигаются
                val pos = if (position > 1) position + 1 else position
                vpFake.setCurrentItem(pos)
            }
        )

        tabsMain.setupWithViewPager(vpFake)
        tabsMain.getTabAt(0)?.setIcon(R.drawable.tab_home)
        tabsMain.getTabAt(1)?.setIcon(R.drawable.tab_second)
        tabsMain.getTabAt(2)?.setIcon(R.drawable.empty_icon)
        tabsMain.getTabAt(3)?.setIcon(R.drawable.tab_loc)
        tabsMain.getTabAt(4)?.setIcon(R.drawable.tab_profile)

        tabsMain.addOnTabSelectedListener(
            Utils.TabListener { position, clickedByUser ->
                if (position == 2) {
                    NavigationUtils.openMain(this)
                } else {
                    val pos = if (position > 2) position - 1 else position
                    if (pos == 0 || AuthManager.isAuth()) {
                        vpMain.setCurrentItem(pos, clickedByUser)
                    } else {
                        NavigationUtils.openAuth(this)
                    }
                }
            }
        )
    }

    private fun sendPush() {
        val token = PushManager.tokenLive.value
        // Sends only when authorized and a token exists; the update callback ignores its result
        // and error.
        if (AuthManager.isAuth() && token != null) {
            UserManager.updateFirebase(token) { result, error ->
            }
        }
    }

    fun goFeedFrom() {
        // Both pagers are reset together so that the tab and the page stay aligned.
        vpFake.currentItem = 0
        vpMain.currentItem = 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful sign-in, the user and all feeds are reloaded.
        if (requestCode == NavigationUtils.AUTH_CODE && resultCode == Activity.RESULT_OK) {
            UserManager.loadUser()
            GamesManager.reloadAllFeeds()
        }
        // A game made on the create screen belongs in the author feed.
        if (requestCode == NavigationUtils.MAIN_CODE && resultCode == Activity.RESULT_OK) {
            GamesManager.AuthorFeedManagerFactory.reload()
        }

        // A picked image's file path is passed to openMain; a null path is ignored.
        if (requestCode == NavigationUtils.CAMERA_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val path = ImagePicker.getFilePath(data)
            if (path != null) {
                NavigationUtils.openMain(this, path)
            }
        }
    }
}
