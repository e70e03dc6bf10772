/*
 * Base fragment for game screens. It looks up the shared GameManager by the host GameActivity's
 * gameId and re-renders on every game update. On the first update it calls bindGameBasics once,
 * and on every update it calls bindGameStatus, which maps the status to one show* hook for
 * subclasses to override. The vote helpers send the subclass's selected answer and reload the
 * manager on success, which pushes a fresh game back through the observer.
 */
package app.zentevan.livme.ui.game

import androidx.lifecycle.Observer
import app.zentevan.livme.Association
import app.zentevan.livme.Game
import app.zentevan.livme.GameStatus
import app.zentevan.livme.Guessed
import app.zentevan.livme.data.GameManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.ui.BasicFragment
import com.google.android.material.snackbar.Snackbar
import app.zentevan.livme.R

abstract class BasicGameFragment : BasicFragment() {

    lateinit var gameManager: GameManager
    lateinit var game: Game
    /**
     * Makes bindGameBasics run only on the first game update, even though the observer fires on
     * every reload.
     */
    private var firstTime = true

    open fun bindGameBasics() {
    }

    /**
     * setupInterface runs before observing, so subclass views exist when the first game update
     * arrives.
     */
    override fun onInit() {
        setupInterface()

        var activity = getActivity() as GameActivity
        gameManager = GamesManager.getById(activity.gameId)

        gameManager.observe(this, Observer {
            onGame(it)
        })
    }

    abstract fun selectedAnswer(): Association?

    abstract fun setupInterface()

    /**
     * Stores the latest game first, because the bind and show hooks and voteAsGuest read the game
     * field.
     */
    private fun onGame(game: Game) {
        this.game = game

        if (firstTime) {
            firstTime = false
            bindGameBasics()
        }

        bindGameStatus()
    }


    protected fun vote() {

        // Requires a selected answer; a null answer throws here before any request is sent.
        var answer = selectedAnswer()!!

        gameManager.vote(answer.uuid) { success, message ->
            if (success) {
                showVoted()
                // Reloading emits an updated game, so the screen moves on through bindGameStatus.
                gameManager.reload()
            } else {
                showErr()
                Snackbar.make(view?.findViewById(R.id.btnVote)!!, message.toString(), Snackbar.LENGTH_SHORT).show()
            }
        }
    }


    protected fun voteAsGuest() {

        var answer = selectedAnswer()!!

        gameManager.guestVote(answer.uuid) { success, message, guessed: Guessed? ->
            if (success) {
                // Sets the guess on the current game object before the reload replaces it.
                game.guess = guessed
                gameManager.reload()
            } else {
                Snackbar.make(view?.findViewById(R.id.btnVote)!!, message.toString(), Snackbar.LENGTH_SHORT).show()
            }
        }
    }


    open fun bindGameStatus() {
        when(game.status()) {

            GameStatus.ANSWER -> {
                showAnswer()
            }

            GameStatus.ANSWERED -> {
                showAnswered()
            }

            GameStatus.VOTING -> {
                showVoting()
            }

            GameStatus.VOTED -> {
                showVoted()
            }

            GameStatus.RESULTS -> {
                showResults()
            }

            GameStatus.GUEST -> {
                showGuess()
            }

            // GUESSED is rendered with the results view, the same as RESULTS.
            GameStatus.GUESSED -> {
                showResults()
            }

            GameStatus.FREEZED -> {
                showFreezed()
            }
        }
    }


    open fun showErr() {
    }

    private fun showFreezed() {
    }

    open fun showAnswer() {
    }

    open fun showAnswered() {
    }

    open fun showVoting() {
    }

    open fun showVoted() {
    }

    open fun showResults() {
    }

    open fun showGuess() {
    }

    open fun showGuessed() {
    }
}
