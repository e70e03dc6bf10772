/*
 * Shows a game's photo answers in a two-column grid, lets the player pick one, and sends that pick
 * as a vote or a guess. The base fragment calls one state method at a time (voting, voted,
 * results, guess, guessed or error). Each one shows or hides the labels and then pushes the game
 * and three mode flags into PhotoVoteAdapter. The adapter holds the current selection, which the
 * fragment reads back through selectedAnswer to enable the vote button and decide what to send.
 * setupInterface must run before any state method, because each of them casts the grid's adapter
 * to PhotoVoteAdapter.
 */
package app.zentevan.livme.ui.game

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.zentevan.livme.Association
import app.zentevan.livme.Game
import app.zentevan.livme.GameStatus
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.snackbar.Snackbar
import com.lightfire.gradienttextcolor.GradientTextView

class GuessPhotoSecondFragment: BasicGameFragment() {
    override fun getLayId(): Int = R.layout.fragment_photo_voting

    override fun setupInterface() {
        // Two columns matches the cell size in bind, which makes each cell half of the usable
        // screen width.
        requireView().findViewById<RecyclerView>(R.id.rvVote).layoutManager = GridLayoutManager(requireActivity(), 2)
        // The adapter calls this lambda after every tap that changes the selection, so the vote
        // button's enabled state follows the current pick.
        requireView().findViewById<RecyclerView>(R.id.rvVote).adapter = PhotoVoteAdapter {
            onAnswerChanged()
        }
        // Runs after the adapter is set, because onAnswerChanged reads the selection from it.
        setupVoteBtn()
    }

    override fun bindGameBasics() {
        super.bindGameBasics()
        requireView().findViewById<TextView>(R.id.lblAssociation).text = game.header
    }

    private fun setupVoteBtn() {
        // Taps within 1000 ms of the previous one are dropped. Without a selection the player gets
        // a hint instead of a request. With a selection, the status decides whether to send a
        // normal vote or a guest vote.
        requireView().findViewById<TextView>(R.id.btnVote).onThrottledClick(1000) {
            if (selectedAnswer() == null) {
                Snackbar.make(requireView().findViewById(R.id.btnVote), getString(R.string.tst_select_answer),
                    Snackbar.LENGTH_SHORT).show()
            } else {
                // The button is disabled before sending so a second tap cannot submit again;
                // showErr turns it back on if the request fails.
                requireView().findViewById<TextView>(R.id.btnVote).isEnabled = false
                if (game.status() == GameStatus.VOTING) {
                    vote()
                }
                if (game.status() == GameStatus.GUEST) {
                    voteAsGuest()
                }
            }
        }
        // At setup nothing is selected yet, so this leaves the button disabled.
        onAnswerChanged()
    }

    /**
     * Voting state: the adapter gets voted=false, so tapping cells selects them and the local pick
     * is what gets highlighted.
     */
    override fun showVoting() {
        super.showVoting()
        requireView().findViewById<TextView>(R.id.lblToVote).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblNotVoted).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.containerResults).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblByAssociation).text = getString(R.string.game_vote)
        requireView().findViewById<TextView>(R.id.btnVote).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblVoted).visibility = View.GONE
        (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).update(game, false, false, false)
    }

    /**
     * Voted state: the adapter gets voted=true, so taps are ignored and the highlight comes from
     * each answer's isMyVote flag instead of the local pick.
     */
    override fun showVoted() {
        super.showVoted()
        requireView().findViewById<TextView>(R.id.lblToVote).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblNotVoted).visibility = View.VISIBLE
        // Players still to vote is the player count minus the votes cast, with a null player list
        // counted as empty. For example, 5 players and 3 votes gives "waiting 2 players".
        val count = (game.players ?: listOf()).size - game.votes.size
        requireView().findViewById<TextView>(R.id.lblNotVoted).text =
            "${getString(R.string.lbl_waiting)} $count ${resources.getQuantityString(R.plurals.players, count)}"
        // Tapping the waiting label opens the invite screen for this game.
        requireView().findViewById<TextView>(R.id.lblNotVoted).onThrottledClick {
            NavigationUtils.openInvite(it, game, true)
        }
        requireView().findViewById<LinearLayout>(R.id.containerResults).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblByAssociation).text = getString(R.string.game_vote_2)
        requireView().findViewById<TextView>(R.id.btnVote).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblVoted).visibility = View.VISIBLE
        (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).update(game, true, false, false)
    }

    override fun showResults() {
        super.showResults()
        requireView().findViewById<TextView>(R.id.lblNotVoted).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblToVote).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.containerResults).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblByAssociation).text = getString(R.string.game_results)
        requireView().findViewById<TextView>(R.id.btnVote).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblVoted).visibility = View.GONE
        // The author of the game never sees the win label; every other player does.
        if (game.author?.uuid == AuthManager.userId) {
            requireView().findViewById<TextView>(R.id.lblWin).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.lblWin).visibility = View.VISIBLE
        }
        // Coins come from the charge entry whose user_uuid matches the current user. With no match
        // the count is 0, and 0 also picks the plural forms for both labels.
        val count = game.charges.firstOrNull { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.count ?: 0
        requireView().findViewById<TextView>(R.id.lblWin).text = getString(R.string.vam) + " " + resources.getQuantityString(R.plurals.accounted, count)
        requireView().findViewById<TextView>(R.id.lblCount).text = "$count ${resources.getQuantityString(R.plurals.coins, count)}"
        // If no charge entry matches the current user, the label stays empty.
        requireView().findViewById<TextView>(R.id.lblCoins).text = game.charges?.firstOrNull { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.info?.let { "($it)" } ?: ""
        (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).update(game, true, false, true)
    }

    /**
     * Guess state: the adapter gets guess=true and voted=false, so cells can be picked again and
     * the button is shown for sending the guess.
     */
    override fun showGuess() {
        super.showGuess()
        requireView().findViewById<TextView>(R.id.lblNotVoted).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblToVote).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.containerResults).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblVoted).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btnVote).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblByAssociation).text = getString(R.string.gues_asso)
        (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).update(game, false, true, false)
    }

    /**
     * Undoes the disable done by the vote button, so the player can retry after a failed request.
     */
    override fun showErr() {
        super.showErr()
        requireView().findViewById<TextView>(R.id.btnVote).isEnabled = true
    }

    /**
     * Unlike the other state methods, this one does not call the base implementation. It shows the
     * coin results using the same lookup as showResults but leaves the visibility of lblWin
     * unchanged. The grid stays in guess mode.
     */
    override fun showGuessed() {
        requireView().findViewById<TextView>(R.id.lblNotVoted).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblToVote).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.containerResults).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblVoted).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btnVote).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblByAssociation).text = getString(R.string.gues_asso)
        val count = game.charges?.firstOrNull { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.count ?: 0
        requireView().findViewById<TextView>(R.id.lblWin).text = getString(R.string.vam) + " " + resources.getQuantityString(R.plurals.accounted, count)
        requireView().findViewById<TextView>(R.id.lblCount).text = "$count ${resources.getQuantityString(R.plurals.coins, count)}"
        requireView().findViewById<TextView>(R.id.lblCoins).text = game.charges?.firstOrNull { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.info?.let { "($it)" } ?: ""
        (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).update(game, false, true, false)
    }

    /**
     * Called at setup and after every selection change; the button is usable only while an answer
     * is selected.
     */
    private fun onAnswerChanged() {
        requireView().findViewById<TextView>(R.id.btnVote).isEnabled = selectedAnswer()!= null
    }

    /**
     * Returns whatever the adapter currently holds, or null when nothing is picked or the last
     * pick was tapped off.
     */
    override fun selectedAnswer(): Association? {
        return (requireView().findViewById<RecyclerView>(R.id.rvVote).adapter as PhotoVoteAdapter).selectedAssoc
    }

    /**
     * Grid adapter for the answers. The fragment sets the mode flags through update, and taps
     * change selectedAssoc.
     */
    class PhotoVoteAdapter(
        var onSelected: () -> Unit
    ): RecyclerView.Adapter<PhotoVoteAdapter.VH>() {

        /**
         * Refilled from game.answers on each update; a null list leaves it empty.
         */
        var data = arrayListOf<Association>()
        var game: Game? = null
        var voted = false
        var guess = false
        var result = false
        /**
         * Not cleared by update, so a pick survives a refresh. Matching uses ==, so it depends on
         * how Association defines equality.
         */
        var selectedAssoc: Association? = null

        inner class VH(view: View): RecyclerView.ViewHolder(view) {
            /**
             * The voted parameter shadows the adapter field. The click listener below reads this
             * parameter, which is the value passed in from onBindViewHolder.
             */
            fun bind(association: Association, voted: Boolean) {
                // Becomes true only inside the author-info branch, when this answer belongs to the
                // game's author.
                var isWinner = false
                val screenWidth = Utils.screenWidth(itemView.context)
                // Cells are square, half of the screen width minus 24 dp. For example, a 1080 px
                // wide screen at 3x density gives 1080 − 72 = 1008, so each cell is 504 px.
                val space = screenWidth - Utils.dpToPx(itemView.context, 24)
                val spaceInner = Utils.dpToPx(itemView.context, 10)
                val params = itemView.layoutParams
                params.width = (space / 2).toInt()
                params.height = (space/2).toInt()
                itemView.layoutParams = params
                // Any exception thrown while starting the image load is caught and ignored, so the
                // rest of the cell still binds.
                try {
                    Glide.with(itemView)
                        .load(association.image())
                        .transform(CenterCrop(), RoundedCorners(spaceInner.toInt()))
                        .into(itemView.findViewById<ImageView>(R.id.ivGame))
                } catch (e: Exception) {}
                // In the results state, the selection marker switches to the "wrong" drawables, so
                // a pick other than the author's is shown as incorrect. The winner gets its own
                // border below.
                if (result && association.user_uuid != game?.author?.uuid) {
                    itemView.findViewById<ImageView>(R.id.ivSelected).setImageResource(R.drawable.ic_image_option_wrong)
                    itemView.findViewById<ImageView>(R.id.ivBorderSelected).setImageResource(R.drawable.border_wrong)
                } else {
                    itemView.findViewById<ImageView>(R.id.ivSelected).setImageResource(R.drawable.image_option_sel)
                    itemView.findViewById<ImageView>(R.id.ivBorderSelected).setImageResource(R.drawable.border_selected)
                }
                // The marker drawables chosen above are shown only for the answer that isSelected
                // reports.
                if (isSelected(association)) {
                    itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivBorderSelected).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.ivBorderSelected).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.GONE
                }
                // Author info is revealed once the game is finished for its players, or after a guess
                if ((game?.phase == "finish" && game?.amIPlayer() == true) || game?.guess != null) {
                    itemView.findViewById<LinearLayout>(R.id.userInfo).visibility = View.VISIBLE
                    // The owner is looked up among the players. An answer by the game's author
                    // uses the author object instead and is marked as the winner. If neither
                    // matches, the nickname is null and the avatar shows the placeholder.
                    var user = game?.players?.firstOrNull { it.uuid == association.user_uuid }
                    if (association.user_uuid == game?.author?.uuid) {
                        user = game?.author
                        isWinner = true
                    }
                    Glide.with(itemView.findViewById<ImageView>(R.id.ivUserAvatar)).load(user?.avatar())
                        .placeholder(R.drawable.avatar_placeholder)
                        .error(R.drawable.avatar_placeholder)
                        .transform(CircleCrop()).into(itemView.findViewById(R.id.ivUserAvatar))
                    itemView.findViewById<TextView>(R.id.tvUserNick).text = user?.nickname
                    itemView.findViewById<TextView>(R.id.tvUserLevel).text = "${user?.raiting} ${itemView.context.getString(R.string.leevel)}"
                    itemView.findViewById<GradientTextView>(R.id.score).text = "${association.coins}"
                    itemView.findViewById<LinearLayout>(R.id.userInfo).onThrottledClick { user?.let { u -> NavigationUtils.openUser(it, u) } }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.userInfo).visibility = View.GONE
                }
                // Visibility is set in both branches because recycled holders keep the state of
                // the previous answer they showed.
                if (isWinner) {
                    itemView.findViewById<ImageView>(R.id.ivBorderWinner).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivWinner).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.ivWinner).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ivBorderWinner).visibility = View.GONE
                }
                // The player's own answer is dimmed and labelled, and the click handler below
                // refuses to select it.
                if (association.isMy) {
                    itemView.findViewById<TextView>(R.id.lblMyAssoc).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivGame).alpha = 0.45f
                } else {
                    itemView.findViewById<TextView>(R.id.lblMyAssoc).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ivGame).alpha = 1.0f
                }

                // Tapping an unselected cell selects it; tapping the selected one clears the
                // selection. Redrawing every cell hides the marker on the previous pick before the
                // fragment is told about the change.
                itemView.setOnClickListener {
                    if (!voted && !association.isMy) {
                        if (selectedAssoc != association) selectedAssoc = association else selectedAssoc = null
                        notifyDataSetChanged()
                        onSelected()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_game_grid_vote, parent, false))
        }

        override fun getItemCount() = data.size

        /**
         * Passes the adapter's current voted flag, which the cell's click handler then uses to
         * allow or block selection.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(data[position], voted)
        }

        /**
         * All flags are stored before the notify call, so every bind that follows reads the new
         * mode together with the new answers.
         */
        fun update(game: Game, voted: Boolean, guess: Boolean, result: Boolean) {
            this.game = game
            this.guess = guess
            this.result = result
            this.voted = voted
            data.clear()
            data.addAll(game.answers ?: listOf())
            notifyDataSetChanged()
        }


        /**
         * After voting, the highlight follows the isMyVote flag on each answer; before that it
         * follows the local tap selection.
         */
        private fun isSelected(association: Association): Boolean {
            return if (voted) {
                association.isMyVote
            } else {
                selectedAssoc == association
            }
        }

    }
}
