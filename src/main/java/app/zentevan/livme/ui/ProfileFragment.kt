/*
 * Shows the signed-in user's profile (avatars, rating, nickname, coin balance and game statistics)
 * and keeps it current by observing UserManager.currentUserLive. Every change rebinds the whole
 * screen through bindProfile. An options overlay, containerOptions, is shown by the options
 * button. It is hidden when tapped or after an option starts its screen. Logout clears the stored
 * auth and user, deletes the Firebase instance ID, and then returns to MainActivity's feed or
 * finishes the host activity.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.firebase.iid.FirebaseInstanceId

class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_my_profile, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer rebinds on every later change to the current user.
        UserManager.currentUserLive.observe(this, Observer<User> { user ->
            bindProfile(user)
        })
        // The profile is bound right away instead of waiting for the observer's first delivery.
        // The value may be null, and then every field falls back to its placeholder image or zero.
        bindProfile(UserManager.currentUserLive.value)

        requireView().findViewById<ImageView>(R.id.btnOptions).setOnClickListener {
            requireView().findViewById<FrameLayout>(R.id.containerOptions).visibility = View.VISIBLE
        }
        // Taps on the overlay's own option buttons are handled by those buttons, so only taps
        // elsewhere on the overlay reach this listener and close it.
        requireView().findViewById<FrameLayout>(R.id.containerOptions).setOnClickListener { closeOptions() }

        requireView().findViewById<TextView>(R.id.btnRating).setOnClickListener {
            goRating()
        }

        // The lambda argument is the Context used to build the Intent.
        requireView().findViewById<LinearLayout>(R.id.btnSelectAvatar).onThrottledClick {
            startActivity(Intent(it, SelectAvatarActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.btnOptionsEdit).setOnClickListener { goEdit() }
        requireView().findViewById<TextView>(R.id.btnOptionsRules).setOnClickListener { goRules() }
        requireView().findViewById<TextView>(R.id.btnOptionsSettings).setOnClickListener { goSettings() }
        requireView().findViewById<TextView>(R.id.btnOptionsLogout).setOnClickListener {
            askForLogout()
        }

        requireView().findViewById<LinearLayout>(R.id.btnCoinInfo).setOnClickListener {
            startActivity(Intent(this.activity, CoinsInfoActivity::class.java))
        }
    }

    private fun askForLogout() {
        // `!!` throws if the fragment is no longer attached, so the dialog is only built while an
        // activity exists.
        AlertDialog.Builder(this.activity!!)
            .setMessage(getString(R.string.sure_logout))
            .setNegativeButton(getString(R.string.sure_cancel)) { di, _ -> di.cancel() }
            .setPositiveButton(getString(R.string.sure_yes)) { di, _ ->
                di.cancel()
                // The dialog is dismissed first so it does not stay open over the screen that
                // logout switches to.
                goLogout()
            }
            .create()
            .show()
    }

    private fun goRating() {
        // Any exception from opening the rating screen is caught, so a failed attempt leaves the
        // profile as it is.
        try {
            NavigationUtils.openRating(this.activity!!)
        }catch (e: Exception) {

        }
    }

    private fun goLogout(){
        // Passing null to both managers stores the signed-out state. The user LiveData may then
        // deliver null, which bindProfile shows as placeholders and zeros.
        AuthManager.store(this.context!!, null)
        UserManager.store(null)

        try {
            // Exceptions are caught so the rest of the logout still runs.
            FirebaseInstanceId.getInstance().deleteInstanceId()
        }catch (ignored: Exception) {

        }

        // Hide the options overlay before switching to the feed (or closing ProfileActivity), so it is not left open if the
        // user comes back.
        closeOptions()
        (this.activity as? MainActivity)?.goFeedFrom() ?: this.activity?.finish()
    }

    /**
     * GONE removes the overlay from layout and touch handling, not just from view.
     */
    private fun closeOptions() {
        requireView().findViewById<FrameLayout>(R.id.containerOptions).visibility = View.GONE
    }

    private fun goSettings() {
        startActivity(Intent(this.context, SettingsActivity::class.java))

        // Closing after launching means the overlay is already hidden when the user comes back.
        closeOptions()
    }

    private fun goFortune() {

        closeOptions()
    }

    private fun goRules() {
        startActivity(Intent(this.context, RulesActivity::class.java))

        closeOptions()
    }

    private fun goEdit() {
        startActivity(Intent(this.context, EditProfileActivity::class.java))

        closeOptions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun bindProfile(user: User?) {
        Glide.with(requireView().findViewById<ImageView>(R.id.ivUserAvatar))
            .load(user?.avatar())
            .placeholder(R.drawable.avatar_placeholder)
            .error(R.drawable.avatar_placeholder)
            .transform(CircleCrop())
            .into(requireView().findViewById<ImageView>(R.id.ivUserAvatar))

        Glide.with(requireView().findViewById<ImageView>(R.id.ivGameAvatar))
            .load(user?.gameAvatar())
            .placeholder(R.drawable.game_avatar_default)
            .error(R.drawable.game_avatar_default)
            .fitCenter()
            .into(requireView().findViewById<ImageView>(R.id.ivGameAvatar))

        // For example, a raiting of 12 gives "<avatar> 12 <lbl_level>", and a null user gives
        // "<avatar> 0 <lbl_level>".
        requireView().findViewById<TextView>(R.id.lblRating).text = "${getString(R.string.avatar)} ${user?.raiting?: 0} ${getString(R.string.lbl_level)}"
        requireView().findViewById<TextView>(R.id.tvNick).text = user?.nickname
        requireView().findViewById<TextView>(R.id.wallet).text =
                "${getString(R.string.you_have)} ${user?.wallet ?: 0} ${resources.getQuantityString(R.plurals.coins, user?.wallet ?: 0)}"
        // Missing statistics show as "0" instead of empty text.
        requireView().findViewById<TextView>(R.id.lblWins).text = "${user?.statistic?.count_win?: 0}"
        requireView().findViewById<TextView>(R.id.lblGames).text = "${user?.statistic?.count_plays?: 0}"
        requireView().findViewById<TextView>(R.id.lblLikes).text = "${user?.statistic?.count_likes?: 0}"
    }
}
