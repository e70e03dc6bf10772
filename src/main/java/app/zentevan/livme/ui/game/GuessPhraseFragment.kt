/*
 * Drives a photo-and-phrase game screen on top of BasicGameFragment by switching one layout
 * between its states: answering, already answered, voting, waiting for votes, results, played and
 * closed. Each show method toggles the same containers and labels, then passes voted and guess
 * flags to the PhraseAnswersAdapter created in setupInterface. The vote button is enabled only
 * while that adapter holds a selected association. A press calls vote or voteAsGuest depending on
 * the game status. Answer entry switches to the answered state before sending and switches back if
 * the send fails.
 */
package app.zentevan.livme.ui.game

import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.zentevan.livme.Association
import app.zentevan.livme.GameStatus
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_phrase.view.*

class GuessPhraseFragment : BasicGameFragment() {

    override fun getLayId(): Int = R.layout.fragment_phrase

    override fun setupInterface() {

        requireView().rvVoting.layoutManager = LinearLayoutManager(activity)
        // The adapter is created once here. selectedAnswer and every show method cast rvVoting's
        // adapter back to PhraseAnswersAdapter, so replacing it with another type would crash
        // them. Its callback runs onAnswerChanged on each selection change.
        requireView().rvVoting.adapter = PhraseAnswersAdapter { onAnswerChanged() }
        setupVoteBtn()
    }

    override fun onShowKeyboard() {
        super.onShowKeyboard()
        // The 500 ms delay gives the keyboard time to resize the layout before scrolling. If the
        // view is gone by then, view is null and nothing happens.
        Handler().postDelayed({
            view?.scroller?.smoothScrollTo(0, 1000)
        }, 500)
    }

    private fun setupVoteBtn() {
        // Taps within 1000 ms of the previous one are ignored. With no selection, only a Snackbar
        // is shown and the button stays enabled.
        requireView().btnVote.onThrottledClick(time = 1000) {
            if (selectedAnswer() == null) {
                Snackbar.make(requireView().btnVote, R.string.tst_select_answer, Snackbar.LENGTH_SHORT)
                    .show()
                return@onThrottledClick
            }

            // The button is disabled before the request so it can't be sent twice, and showErr
            // enables it again. If the status is neither VOTING nor GUEST, no call is made and the
            // button stays disabled.
            requireView().btnVote.isEnabled = false
            if (game.status() == GameStatus.VOTING) vote()
            if (game.status() == GameStatus.GUEST) voteAsGuest()
        }
        // Sets the initial enabled state from the current selection, which disables the button
        // when nothing is chosen yet.
        onAnswerChanged()
    }

    override fun showErr() {
        super.showErr()
        requireView().btnVote.isEnabled = true
    }

    override fun bindGameBasics() {
        // The game image is made a square of screen width minus 30 dp. For example, a 1080 px wide
        // screen at density 3 gives 1080 − 90 = 990 px per side.
        val cornerRadius: Int = Utils.dpToPx(context!!, 10).toInt()

        val width = Utils.screenWidth(context!!)
        val targetWidth = width - Utils.dpToPx(context!!, 30)

        val frameLayoutParams = requireView().ivGame.layoutParams
        frameLayoutParams.width = targetWidth.toInt()
        frameLayoutParams.height = targetWidth.toInt()

        // Placeholder and error use the same drawable, so a missing current user or a failed load
        // both show avatar_placeholder.
        Glide.with(requireView().ivUserAvatar)
            .load(UserManager.currentUserLive.value?.avatar())
            .placeholder(R.drawable.avatar_placeholder)
            .error(R.drawable.avatar_placeholder)
            .transform(CircleCrop())
            .into(requireView().ivUserAvatar)

        Glide.with(requireView().ivGame)
            .load(game.image())
            .transform(CenterCrop(), RoundedCorners(cornerRadius))
            .into(requireView().ivGame)
    }

    override fun selectedAnswer(): Association? {
        return (requireView().rvVoting.adapter as PhraseAnswersAdapter).selectedAssoc
    }

    private fun onAnswerChanged() {
        requireView().btnVote.isEnabled = (selectedAnswer() != null)
    }

    // Unlike the other states, the button is disabled and visible here. Only a later selection
    // change, through onAnswerChanged, enables it again, even if an answer was already selected.
    override fun showGuess() { // Угадайка - сыграно

        super.showGuess()

        requireView().btnVote.isEnabled = false

        requireView().lblNotVoted.visibility = View.GONE
        requireView().lblToVote.visibility = View.GONE
        requireView().containerResults.visibility = View.GONE
        requireView().lblByPhoto.text = getString(R.string.lbl_game_played)

        requireView().containerVoting.visibility = View.VISIBLE
        requireView().containerAlreadyAnswered.visibility = View.GONE
        requireView().containerAnswer.visibility = View.GONE

        requireView().lblVoted.visibility = View.GONE

        requireView().btnVote.visibility = View.VISIBLE
        requireView().rvVoting.adapter.let {
            (it as PhraseAnswersAdapter).update(
                game = game,
                voted = false,
                guess = true
            )
        }
    }

    // Closed game: results are shown next to the answer list, and the vote button is removed from
    // the layout with GONE.
    override fun showGuessed() { // Угадайка - игра закрыта

        requireView().lblNotVoted.visibility = View.GONE
        requireView().lblToVote.visibility = View.GONE

        requireView().lblByPhoto.text = "Игра закрыта, но вы можете отгадать ассоциацию и получить 5 коинов"

        requireView().containerResults.visibility = View.VISIBLE

        requireView().containerVoting.visibility = View.VISIBLE
        requireView().containerAlreadyAnswered.visibility = View.GONE
        requireView().containerAnswer.visibility = View.GONE

        requireView().lblVoted.visibility = View.GONE

        requireView().btnVote.visibility = View.GONE

        // Takes the count from the charge entry whose user_uuid matches the current user's uuid.
        // It falls back to 0 when charges is null or no entry matches.
        val myCharge: Int =
            game.charges?.find { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.count
                ?: 0

        // For example, myCharge 5 gives "5 " plus the plural form of coins for 5 in lblCount.
        requireView().lblWin.text = getString(R.string.vam) + " " + resources.getQuantityString(R.plurals.accounted, myCharge)
        requireView().lblCount.text = myCharge.toString() + " " + resources.getQuantityString(R.plurals.coins, myCharge)
        // The entry's info is shown in parentheses, or the label is left empty when there is no
        // entry or no info.
        requireView().lblCoins.text =
            game.charges?.find { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.info?.let { "($it)" } ?: ""

        requireView().rvVoting.adapter.let {
            (it as PhraseAnswersAdapter).update(
                game = game,
                voted = true,
                guess = true
            )
        }
    }

    override fun showResults() { // результаты игры

        // The button is enabled but set INVISIBLE below, so it keeps its layout space and can't be
        // tapped.
        requireView().btnVote.isEnabled = true

        requireView().lblNotVoted.visibility = View.GONE
        requireView().lblToVote.visibility = View.GONE
        requireView().lblByPhoto.text = getString(R.string.game_results)

        requireView().containerResults.visibility = View.VISIBLE

        val myCharge: Int =
            game.charges?.find { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.count
                ?: 0
        requireView().lblWin.text = getString(R.string.vam) + " " + resources.getQuantityString(R.plurals.accounted, myCharge)
        requireView().lblCount.text = myCharge.toString() + " " + resources.getQuantityString(R.plurals.coins, myCharge)
        requireView().lblCoins.text =
            game.charges?.find { it.user_uuid == UserManager.currentUserLive.value?.uuid }?.info?.let { "($it)" } ?: ""

        requireView().containerVoting.visibility = View.VISIBLE
        requireView().containerAlreadyAnswered.visibility = View.GONE
        requireView().containerAnswer.visibility = View.GONE

        requireView().lblVoted.visibility = View.GONE

        requireView().btnVote.visibility = View.INVISIBLE

        // With voted true and guess false, the adapter gets the same flags as in showVoted. Only
        // the surrounding labels tell the two states apart.
        requireView().rvVoting.adapter.let {
            (it as PhraseAnswersAdapter).update(
                game = game,
                voted = true,
                guess = false
            )
        }
    }

    override fun showVoted() { // мы проголосовали, еще не все проголосовали

        requireView().lblToVote.visibility = View.GONE
        requireView().containerResults.visibility = View.GONE

        requireView().lblByPhoto.text = getString(R.string.find_author)

        requireView().containerVoting.visibility = View.VISIBLE
        requireView().containerAlreadyAnswered.visibility = View.GONE
        requireView().containerAnswer.visibility = View.GONE

        requireView().lblVoted.visibility = View.VISIBLE
        requireView().lblNotVoted.visibility = View.VISIBLE

        // Null players counts as an empty list. For example, 5 players and 3 votes give 2 and the
        // plural form for 2.
        val notVoted: Int = ((game.players ?: listOf()).size - game.votes.size)
        requireView().lblNotVoted.text = getString(R.string.lbl_waiting) + " " + notVoted + " " + resources.getQuantityString(R.plurals.players, notVoted)

        // Tapping the waiting label opens the invite flow for this game, passing true.
        requireView().lblNotVoted.onThrottledClick {
            NavigationUtils.openInvite(it, game, true)
        }

        requireView().btnVote.visibility = View.INVISIBLE

        requireView().rvVoting.adapter.let {
            (it as PhraseAnswersAdapter).update(
                game = game,
                voted = true,
                guess = false
            )
        }
    }

    // Voting state: both flags are false, and the button is shown with its enabled state left as
    // it was.
    override fun showVoting() { // голосование

        requireView().lblToVote.visibility = View.VISIBLE
        requireView().containerResults.visibility = View.GONE

        requireView().lblByPhoto.text = getString(R.string.find_author)

        requireView().containerVoting.visibility = View.VISIBLE
        requireView().containerAlreadyAnswered.visibility = View.GONE
        requireView().containerAnswer.visibility = View.GONE

        requireView().lblVoted.visibility = View.GONE
        requireView().lblNotVoted.visibility = View.GONE

        requireView().btnVote.visibility = View.VISIBLE
        requireView().rvVoting.adapter.let {
            (it as PhraseAnswersAdapter).update(
                game = game,
                voted = false,
                guess = false
            )
        }
    }

    // Only the already-answered container stays visible, showing game.my_answer().
    override fun showAnswered() { // показываем отправленную ассоциацию

        requireView().btnVote.isEnabled = true

        requireView().lblToVote.visibility = View.GONE
        requireView().lblNotVoted.visibility = View.GONE

        requireView().containerResults.visibility = View.GONE

        requireView().containerVoting.visibility = View.GONE
        requireView().containerAlreadyAnswered.visibility = View.VISIBLE
        requireView().containerAnswer.visibility = View.GONE

        requireView().myAnswer.text = game.my_answer()
    }

    override fun showAnswer() {
        // An exception thrown anywhere in this setup is caught and dropped, and the views stay as
        // far as they got.
        try {
            requireView().btnVote.isEnabled = true

            requireView().lblNotVoted.visibility = View.GONE
            requireView().lblToVote.visibility = View.GONE
            requireView().containerResults.visibility = View.GONE

            requireView().containerVoting.visibility = View.GONE
            requireView().containerAlreadyAnswered.visibility = View.GONE
            requireView().containerAnswer.visibility = View.VISIBLE

            // Send is enabled at three or more characters. For example, "ab" leaves it disabled
            // and "abc" enables it. The watcher only reacts to text changes, so the state of
            // btnSend before the first change comes from elsewhere.
            requireView().etAnswer.addTextChangedListener(object : Utils.SimpleTextWatcher() {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    requireView().btnSend.isEnabled = s.toString().length >= 3
                }
            })

            requireView().btnSend.setOnClickListener {
                Utils.hideKeyboardFrom(requireView().etAnswer)

                // The screen switches to the answered state before the request finishes. On
                // failure the callback calls showAnswer again and shows the returned message in a
                // Snackbar.
                showAnswered()

                gameManager.sendAssociation(requireView().etAnswer.text.toString()) { isSuccess, message ->
                    if (!isSuccess) {
                        showAnswer()
                        Snackbar.make(requireView().btnSend, message.toString(), Snackbar.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
