/*
 * Shows a game from its author's side. setupInterface wires the likes, players, invite, share and
 * delete buttons. bindGameBasics and bindGameStatus fill the header, image, phase text and counts
 * from the inherited game. Deleting goes through a confirmation dialog before
 * gameManager.deleteGame, whose callback either closes the host activity or shows a snackbar.
 */
package app.zentevan.livme.ui.game

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.zentevan.livme.Association
import app.zentevan.livme.GameType
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.snackbar.Snackbar

class GameAuthorFragment: BasicGameFragment() {

    override fun getLayId(): Int = R.layout.fragment_game_author

    override fun setupInterface() {
        // The delete button starts hidden; bindGameStatus shows it only when the players list has
        // size 0.
        view!!.findViewById<TextView>(R.id.btnDeleteGame).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.btnLikes).onThrottledClick {
            NavigationUtils.openGameLikes(it, game)
        }
        view!!.findViewById<LinearLayout>(R.id.btnPlayers).onThrottledClick {
            NavigationUtils.openGamePlayers(it, game)
        }
        view!!.findViewById<TextView>(R.id.btnDeleteGame).onThrottledClick {
            showDeleteAlert()
        }
        view!!.findViewById<ImageView>(R.id.btnInvite).onThrottledClick {
            NavigationUtils.openInvite(it, game)
        }
        view!!.findViewById<ImageView>(R.id.btnSend).onThrottledClick {
            NavigationUtils.shareGame(it, game)
        }
    }

    private fun showDeleteAlert() {
        // Both buttons cancel the dialog, but only the positive one goes on to deleteGame.
        val builder = AlertDialog.Builder(activity)
            .setMessage(getString(R.string.alert_delete))
            .setNegativeButton(getString(R.string.alert_cancel)) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(getString(R.string.alrt_yes)) { dialog, _ ->
                dialog.cancel()
                deleteGame()
            }
        val dialog = builder.create()
        dialog.show()
    }

    private fun deleteGame() {
        // The callback finishes the host activity on success; on failure it shows a long snackbar
        // anchored to the delete button.
        gameManager.deleteGame{success ->
            if (success) {
                activity?.finish()
            } else {
                Snackbar.make(view?.findViewById(R.id.btnDeleteGame)!!, getString(R.string.tst_wrong), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Always returns null, because this screen offers no answer to select.
     */
    override fun selectedAnswer(): Association? {
        return null
    }

    override fun bindGameBasics() {
        super.bindGameBasics()
        // PHRASE games show the "by association" label and hide "by photo"; every other type does
        // the reverse. The header text and lblAssociation are set the same way in both branches.
        if (game.type() == GameType.PHRASE) {
            view!!.findViewById<TextView>(R.id.lblByAssociation).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.lblAssociation).text = game.header
            view!!.findViewById<TextView>(R.id.lblByPhoto).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.lblAssociation).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.lblByAssociation).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.lblAssociation).text = game.header
            view!!.findViewById<TextView>(R.id.lblByPhoto).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.lblAssociation).visibility = View.VISIBLE
        }

        // For example, with a 1080px screen and a density of 3, the corner radius is 30px and the
        // image is 1080 - 90 = 990px on each side.
        val cornerRadius = Utils.dpToPx(context!!, 10).toInt()
        val screenWidth = Utils.screenWidth(context!!)
        val imageSize = screenWidth.toFloat() - Utils.dpToPx(context!!, 30)

        // Square image spanning the screen width minus side margins
        view!!.findViewById<ImageView>(R.id.ivGame).layoutParams.width = imageSize.toInt()
        view!!.findViewById<ImageView>(R.id.ivGame).layoutParams.height = imageSize.toInt()


        // MEDIA games load image(), and other types load answer_image(). Both use the same crop
        // and rounded corners, and lblGame is hidden either way.
        if (game.type() == GameType.MEDIA) {
            view!!.findViewById<TextView>(R.id.lblGame).visibility = View.GONE
            Glide.with(view!!.findViewById<ImageView>(R.id.ivGame))
                .load(game.image())
                .transform(CenterCrop(), RoundedCorners(cornerRadius))
                .into(view!!.findViewById<ImageView>(R.id.ivGame))
        } else {
            view!!.findViewById<TextView>(R.id.lblGame).visibility = View.GONE
            Glide.with(view!!.findViewById<ImageView>(R.id.ivGame))
                .load(game.answer_image())
                .transform(CenterCrop(), RoundedCorners(cornerRadius))
                .into(view!!.findViewById<ImageView>(R.id.ivGame))
        }

    }

    override fun bindGameStatus() {
        super.bindGameStatus()

        // A phase other than these four leaves tvGameStatus with whatever text it already had.
        when (game.phase) {
            "recruit" -> {view!!.findViewById<TextView>(R.id.tvGameStatus).text = getString(R.string.status_recruit)}
            "start" -> {view!!.findViewById<TextView>(R.id.tvGameStatus).text = getString(R.string.status_new)}
            "voting" -> view!!.findViewById<TextView>(R.id.tvGameStatus).text = getString(R.string.status_voting)
            "finish" -> {view!!.findViewById<TextView>(R.id.tvGameStatus).text = getString(R.string.status_done)}
        }

        // Only the "voting" phase shows the not-voted line; every other phase, including unknown
        // ones, hides it.
        when (game.phase) {
            "voting" -> bindVoting()
            else -> bindNotVoted()
        }

        // Each count is appended after the resource text and closed with ")". For example, 3
        // players gives the players text followed by "3)".
        view!!.findViewById<TextView>(R.id.lblPlayers).text = getString(R.string.btn_players_) + game.players?.size + ")"
        view!!.findViewById<TextView>(R.id.lblLikes).text = getString(R.string.btn_likes__) + game.likes.size + ")"

        // A null players list compares unequal to 0, so the delete button stays hidden in that
        // case as well.
        if (game.players?.size == 0) {
            view!!.findViewById<TextView>(R.id.btnDeleteGame).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.btnDeleteGame).visibility = View.INVISIBLE
        }

    }

    private fun bindNotVoted() {
        view!!.findViewById<TextView>(R.id.lblNotVoted).visibility = View.GONE
    }

    private fun bindVoting() {
        view!!.findViewById<TextView>(R.id.lblNotVoted).visibility = View.VISIBLE
        // The count is players minus votes cast, with a null players list counted as 0. For
        // example, 5 players and 2 votes gives 3, which also picks the plural form below.
        val votes = (game.players?.size ?: 0) - game.votes.size
        view!!.findViewById<TextView>(R.id.lblNotVoted).text = getString(R.string.lbl_waiting) + " " + votes + " " + resources.getQuantityString(R.plurals.players, votes)
        // Tapping the waiting line opens the invite screen with the extra flag set to true.
        view!!.findViewById<TextView>(R.id.lblNotVoted).onThrottledClick {
            NavigationUtils.openInvite(it, game, true)
        }
    }
}
