/*
 * Shows another user's profile: avatar, game avatar, nickname, rating, statistics, a friend toggle
 * button and a feed of that user's games that switches between authored and active games.
 * instanceForUser puts the user into the arguments, and onInit reads it back before anything else,
 * because the feed factories are built from its uuid. Profile views are filled once from that
 * argument copy, then again each time the live user from AnotherUserManager emits. The friend
 * button follows UserManager.currentUserLive. Each tab switch replaces factory and showAuthor and
 * then re-runs the base onInit.
 */
package app.zentevan.livme.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.data.AnotherUserManager
import app.zentevan.livme.data.FeedManagerFactory
import app.zentevan.livme.data.FriendsManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.UserManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop

class AlienProfileFragment : FeedGameFragment() {

    companion object {
        /**
         * The user goes into the arguments under the "user" key, which onInit reads back as a
         * User.
         */
        fun instanceForUser(user: User): AlienProfileFragment {
            val fragment = AlienProfileFragment()
            val b = Bundle()
            b.putSerializable("user", user)
            fragment.arguments = b
            return fragment
        }
    }

    lateinit var user: User

    override fun getLayId(): Int = R.layout.fragment_alien_profile

    // Set once a real game avatar has been loaded, so it is not requested again
    private var gameAvatarLoaded = false

    override fun onInit() {
        // This throws if the fragment was not built by instanceForUser, since arguments or the
        // "user" entry would be missing.
        this.user = arguments!!["user"] as User
        openAuthor()
        // After a successful friend or unfriend call, UserManager.loadUser refreshes this live
        // value, and the button label and action then flip here.
        UserManager.currentUserLive.observe(this, Observer { rebindFriend() })

        // Binding the argument copy first fills the views before the live user has emitted
        // anything.
        bindProfile(this.user)
        AnotherUserManager.getLiveUser(this.user.uuid).observe(this, Observer { this.bindProfile(it) })
        // The observer is attached before reload, so the freshly loaded user reaches bindProfile.
        AnotherUserManager.getLiveUser(this.user.uuid).reload()

        requireView().findViewById<TextView>(R.id.btnYourGames).setOnClickListener {
            openAuthor()
        }

        requireView().findViewById<TextView>(R.id.btnYourActiveGames).setOnClickListener {
            openActive()
        }
    }

    override var factory: FeedManagerFactory? = null

    override var showInvite: Boolean = true

    override var showAuthor: Boolean = false

    /**
     * The factory and flags are set before super.onInit is called again, so that call uses the
     * authored-games settings.
     */
    private fun openAuthor() {
        factory = GamesManager.getAnotherUserAuthorFeedManagerFactory(this.user.uuid)
        requireView().findViewById<TextView>(R.id.btnYourActiveGames).isSelected = false
        requireView().findViewById<TextView>(R.id.btnYourGames).isSelected = true
        showAuthor = false
        super.onInit()
    }

    /**
     * This mirrors openAuthor but selects the active-games factory and sets showAuthor to true.
     */
    private fun openActive() {
        showAuthor = true
        factory = GamesManager.getAnotherUserActiveFeedManagerFactory(this.user.uuid)
        requireView().findViewById<TextView>(R.id.btnYourActiveGames).isSelected = true
        requireView().findViewById<TextView>(R.id.btnYourGames).isSelected = false
        super.onInit()
    }

    private fun rebindFriend() {
        // Comparing with true treats a missing current user or a null friends list as "not a
        // friend".
        if (UserManager.currentUserLive.value?.friends?.contains(this.user.uuid) == true) {
            requireView().findViewById<TextView>(R.id.btnFriends).text = getString(R.string.delete_from_friends)
            requireView().findViewById<TextView>(R.id.btnFriends)
                    .setOnClickListener {
                        FriendsManager.unFriend(this@AlienProfileFragment.user) { success, _ ->
                            if (success) {
                                UserManager.loadUser()
                            }
                        }
                    }
        } else {
            requireView().findViewById<TextView>(R.id.btnFriends).text = getString(R.string.add_to_friends)
            requireView().findViewById<TextView>(R.id.btnFriends)
                    .setOnClickListener {
                        FriendsManager.makeFriend(this@AlienProfileFragment.user) { success, _ ->
                            if (success) {
                                UserManager.loadUser()
                            }
                        }
                    }
        }
    }

    private fun bindProfile(u: User?) {
        Glide.with(requireView().findViewById<ImageView>(R.id.ivUserAvatar))
                .load(u?.avatar())
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .transform(CircleCrop())
                .into(requireView()
                        .findViewById<ImageView>(R.id.ivUserAvatar))

        // Once a real game avatar is shown, later live updates leave the image alone instead of
        // sending it back through the placeholder.
        if (!gameAvatarLoaded) {
            Glide.with(requireView().findViewById<ImageView>(R.id.ivGameAvatar))
                    .load(u?.gameAvatar())
                    .placeholder(R.drawable.game_avatar_default)
                    .error(R.drawable.game_avatar_default)
                    .fitCenter()
                    .into(requireView().findViewById<ImageView>(R.id.ivGameAvatar))
        }

        // A gameAvatar string containing "null" counts as no avatar, so the flag stays false and
        // the next bind tries again.
        if (u != null && !u.gameAvatar().contains("null")) {
            gameAvatarLoaded = true
        }

        // Missing data is shown as 0, or as an empty nickname.
        requireView().findViewById<TextView>(R.id.lblLevel).text = (u?.raiting ?: 0).toString()
        requireView().findViewById<TextView>(R.id.tvNick).text = u?.nickname ?: ""
        requireView().findViewById<TextView>(R.id.lblWins).text = (u?.statistic?.count_win ?: 0).toString()
        requireView().findViewById<TextView>(R.id.lblGames).text = (u?.statistic?.count_plays ?: 0).toString()
        requireView().findViewById<TextView>(R.id.lblLikes).text = (u?.statistic?.count_likes ?: 0).toString()
    }
}
