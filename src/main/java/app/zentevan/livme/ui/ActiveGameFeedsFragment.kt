package app.zentevan.livme.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.onThrottledClick

/**
 * Hosts three game feed tabs in a pager, each with its own header button.
 */
class ActiveGameFeedsFragment(private val layId: Int = R.layout.fragment_active_games) : BasicFragment() {
    override fun getLayId(): Int = layId

    override fun onInit() {

        NotificationsManager.unreadNotificationLive.observe(this, Observer {
            // Only an explicit true shows the badge; false and null both hide it.
            if (it == true) {
                requireView().findViewById<ImageView>(R.id.ivUnreadNotification).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.ivUnreadNotification).visibility = View.GONE
            }
        })

        // Page order here (author, active, history) fixes the indices 0, 1 and 2 used by the tab
        // buttons and by bindState.
        requireView().findViewById<ViewPager>(R.id.vpTabs).adapter = Utils.FragmentsAdapter(
                childFragmentManager,
                arrayListOf(AuthorGameFeedFragment(), ActiveGameFeedFragment(), HistoryGameFeedFragment())
        )
        // With a limit of 3 and only three pages, every tab fragment stays alive and none is
        // rebuilt when switching tabs.
        requireView().findViewById<ViewPager>(R.id.vpTabs).offscreenPageLimit = 3
        requireView().findViewById<ViewPager>(R.id.vpTabs).addOnPageChangeListener(
                Utils.PageChangeListener { bindState() }
        )
        // The page change listener only fires on later page changes, so this call highlights the
        // starting page on first display.
        bindState()

        requireView().findViewById<ImageView>(R.id.btnNotifications).onThrottledClick {
            NavigationUtils.openNotifications(it)
        }

        requireView().findViewById<TextView>(R.id.btnYourGames).onThrottledClick {
            // The animated page change triggers the page listener, which then updates the button
            // highlight.
            requireView().findViewById<ViewPager>(R.id.vpTabs).setCurrentItem(0, true)
        }
        requireView().findViewById<TextView>(R.id.btnYourActiveGames).onThrottledClick {
            requireView().findViewById<ViewPager>(R.id.vpTabs).setCurrentItem(1, true)
        }
        requireView().findViewById<TextView>(R.id.btnYourMarkedGames).onThrottledClick {
            requireView().findViewById<ViewPager>(R.id.vpTabs).setCurrentItem(2, true)
        }

        requireView().findViewById<ImageView>(R.id.btnCamera).onThrottledClick {
            NavigationUtils.openCamera(it)
        }
        requireView().findViewById<ImageView>(R.id.btnRatin).onThrottledClick {
            NavigationUtils.openRating(it)
        }
    }

    // Highlights the tab button matching the current pager page
    private fun bindState() {
        // Indices must match the page order given to the adapter. Any other index changes no
        // selection, so adding a page means adding a branch here.
        when (requireView().findViewById<ViewPager>(R.id.vpTabs).currentItem) {
            0 -> {
                requireView().findViewById<TextView>(R.id.btnYourActiveGames).isSelected = false
                requireView().findViewById<TextView>(R.id.btnYourMarkedGames).isSelected = false
                requireView().findViewById<TextView>(R.id.btnYourGames).isSelected = true
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.btnYourActiveGames).isSelected = true
                requireView().findViewById<TextView>(R.id.btnYourMarkedGames).isSelected = false
                requireView().findViewById<TextView>(R.id.btnYourGames).isSelected = false
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.btnYourActiveGames).isSelected = false
                requireView().findViewById<TextView>(R.id.btnYourMarkedGames).isSelected = true
                requireView().findViewById<TextView>(R.id.btnYourGames).isSelected = false
            }
        }
    }
}
