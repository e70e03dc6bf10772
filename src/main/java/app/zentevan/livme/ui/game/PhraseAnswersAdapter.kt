/*
 * Shows a game's answers as list rows and lets the viewer pick one before voting. Once the game is
 * finished, each row also shows its player, coins and a right or wrong mark. The update method
 * replaces the list from game.answers and stores the game and flags that isSelected and the inner
 * VH read while binding. A row click toggles selectedAssoc, redraws every row and then calls
 * onSelected so the host can react to the new pick.
 */
package app.zentevan.livme.ui.game

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.zentevan.livme.Association
import app.zentevan.livme.Game
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.onThrottledClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.lightfire.gradienttextcolor.GradientTextView

class PhraseAnswersAdapter(var onSelected: () -> Unit) :
    RecyclerView.Adapter<PhraseAnswersAdapter.VH>() {

    val data = ArrayList<Association>()
    /**
     * The viewer's local pick, matched with ==. Only tapping the same row again clears it, and
     * update leaves it as it is.
     */
    var selectedAssoc: Association? = null
    var voted = false
    var guess = false
    var game: Game? = null


    @SuppressLint("NotifyDataSetChanged")
    fun update(game: Game, voted: Boolean, guess: Boolean) {
        this.voted = voted
        this.guess = guess
        this.game = game
        data.clear()
        // When game.answers is null the list becomes empty, so no rows are shown.
        data.addAll(game.answers ?: listOf())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_answer_text, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The parity flag is true at even positions, 0, 2, 4 and so on.
        holder.bind(data[position], position % 2 == 0)
    }

    /**
     * Chooses the highlight source in priority order: a guess stored on the game, then the row
     * flagged isMyVote once voted, then the local pick. For example, if game.guess.answer_uuid
     * matches row B while selectedAssoc is row A, only B is highlighted.
     */
    private fun isSelected(association: Association): Boolean {
        return if (game?.guess != null) {
            association.uuid == game?.guess?.answer_uuid
        } else if (voted) {
            association.isMyVote
        } else {
            selectedAssoc == association
        }
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(association: Association, even: Boolean) {

            // Each view property is set in both branches because holders are reused, so a row must
            // not keep the state of the answer it showed before.
            if (association.isMy) {
                itemView.findViewById<TextView>(R.id.lblMy).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvAnswer).alpha = .6f
            } else {
                itemView.findViewById<TextView>(R.id.tvAnswer).alpha = 1f
                itemView.findViewById<TextView>(R.id.lblMy).visibility = View.GONE
            }

            if (isSelected(association)) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.colorPrimaryDark))
                itemView.findViewById<TextView>(R.id.tvAnswer)
                    .setTextColor(itemView.resources.getColor(R.color.colorText2))
            } else {
                itemView.findViewById<TextView>(R.id.tvAnswer)
                    .setTextColor(itemView.resources.getColor(R.color.colorText1))
                itemView.setBackgroundColor(
                    itemView.context.resources.getColor(
                        R.color.colorPrimary
                    )
                )
            }
            // Set only for the author's answer once the game is finished
            var showLoseRight = false

            // These finish-phase widgets are hidden by default and shown again only in the branch
            // below, which stops recycled rows from keeping them.
            itemView.findViewById<LinearLayout>(R.id.userInfo).visibility = View.GONE
            itemView.findViewById<GradientTextView>(R.id.score).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivAnswerStatus).visibility = View.GONE

            var user: User? = null
            // Details appear only in the finish phase, and only if the viewer played or the game
            // holds a guess.
            if (game?.phase == "finish" && (game?.amIPlayer() == true || game?.guess != null)) {
                itemView.findViewById<TextView>(R.id.lblMy).visibility = View.GONE
                itemView.findViewById<GradientTextView>(R.id.score).text =
                    association.coins.toString()
                showLoseRight = true
                itemView.findViewById<LinearLayout>(R.id.userInfo).visibility = View.VISIBLE

                // The answer's owner is looked up among the players. For the author's answer the
                // author replaces that match and the gradient text stays on; every other answer
                // turns it off.
                user = game?.players?.firstOrNull { it.uuid == association.user_uuid }
                if (association.user_uuid == game?.author?.uuid) {
                    user = game?.author
                } else {
                    showLoseRight = false
                }

                // Tapping the player strip opens that user's profile.
                itemView.findViewById<LinearLayout>(R.id.userInfo).onThrottledClick {
                    NavigationUtils.openUser(it, user!!)
                }

                Glide.with(itemView.findViewById<ImageView>(R.id.ivUserAvatar))
                    .load(user?.avatar())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .transform(CircleCrop())
                    .into(itemView.findViewById(R.id.ivUserAvatar))

                itemView.findViewById<TextView>(R.id.tvUserNick).text = user?.nickname
                itemView.findViewById<TextView>(R.id.tvUserLevel).text =
                    "${user?.raiting} ${itemView.context.getString(R.string.leevel)}"

                // A mark appears only on the answer the viewer voted for or on the author's
                // answer. It starts as the wrong icon and becomes the right icon for the author's
                // answer, so a vote for the author's answer shows as right.
                if (association.isMyVote || association.user_uuid == game?.author?.uuid) {
                    itemView.findViewById<ImageView>(R.id.ivAnswerStatus).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivAnswerStatus)
                        .setImageResource(R.drawable.ic_wrong_answer)
                    if (association.user_uuid == game?.author?.uuid) {
                        itemView.findViewById<ImageView>(R.id.ivAnswerStatus)
                            .setImageResource(R.drawable.ic_right_answer)
                    }
                }
            }

            // Both text views get the answer text, and showLoseRight decides which of them is
            // visible.
            itemView.findViewById<GradientTextView>(R.id.tvRightAnswer).text = association.text
            itemView.findViewById<TextView>(R.id.tvAnswer).text = association.text
            if (showLoseRight) {
                itemView.findViewById<TextView>(R.id.tvAnswer).visibility = View.GONE
                itemView.findViewById<GradientTextView>(R.id.tvRightAnswer).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tvAnswer).visibility = View.VISIBLE
                itemView.findViewById<GradientTextView>(R.id.tvRightAnswer).visibility = View.GONE
            }

            // Clicks do nothing after voting or on the viewer's own answer. notifyDataSetChanged
            // redraws every row so the previously picked row loses its highlight.
            itemView.setOnClickListener {
                if (!voted && !association.isMy) {
                    if (selectedAssoc != association) {
                        selectedAssoc = association
                    } else {
                        selectedAssoc = null
                    }
                    notifyDataSetChanged()
                    onSelected()
                }
            }
        }
    }
}
