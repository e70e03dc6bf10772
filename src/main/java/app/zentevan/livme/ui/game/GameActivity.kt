/*
 * Hosts one game screen and chooses which fragment to show from the game's status, its type and
 * whether the signed-in user wrote it. It also watches layout changes on the fragment container to
 * detect the on-screen keyboard and tells the first fragment when the keyboard appears. nextStep
 * runs the routing again so the screen can move forward as the status changes.
 */
package app.zentevan.livme.ui.game

import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import app.zentevan.livme.GameStatus
import app.zentevan.livme.GameType
import app.zentevan.livme.R
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.ui.BasicActivity
import app.zentevan.livme.ui.BasicFragment

class GameActivity : BasicActivity() {

    lateinit var gameId: String
    private var keyboardListenersAttached = false
    private val layId = R.layout.activity_profile
    override fun getLayId(): Int {
        return layId
    }

    // A gap between the root height and the container height beyond the content top means the keyboard is shown
    private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {

        // Example: root 1920, container 1100 and content top 60 give a diff of 820, so the
        // keyboard is shown with a height of 760.
        var heightDiff = (findViewById<FrameLayout>(R.id.fragmentContainer)?.rootView?.height ?: 0) - (findViewById<FrameLayout>(R.id.fragmentContainer)?.height ?: 0)
        var contentViewTop: Int = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top
        if (heightDiff <= contentViewTop) {
            onHideKeyboard()
        } else {
            var keyboardHeight = heightDiff - contentViewTop
            onShowKeyboard(keyboardHeight)
        }
    }


    protected fun onHideKeyboard() {
    }


    protected fun onShowKeyboard(keyboardHeight: Int) {
        // Failures are ignored, for example when there is no fragment yet or the first fragment is
        // not a BasicFragment.
        try {
            (supportFragmentManager.fragments[0] as BasicFragment).onShowKeyboard()
        } catch (e: Exception) { }
    }


    protected fun attachKeyboardListeners() {
        // The flag stops the same listener from being added twice when onInit runs again through
        // nextStep.
        if (keyboardListenersAttached) {
            return
        }

        findViewById<FrameLayout>(R.id.fragmentContainer).viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        keyboardListenersAttached = true
    }


    override fun onDestroy() {
        super.onDestroy()

        // The listener is removed only if it was added, matching the attach flag.
        if (keyboardListenersAttached) {
            findViewById<FrameLayout>(R.id.fragmentContainer)?.viewTreeObserver?.removeGlobalOnLayoutListener(keyboardLayoutListener)
        }
    }


    override fun onInit() {
        attachKeyboardListeners()

        gameId = extraId()!!
        var gameManager = GamesManager.getById(gameId)

        // If the manager has no game value yet, no fragment is shown.
        gameManager.value?.let {

            // A frozen game closes the screen and shows a wait message instead of opening any
            // fragment.
            if (it.status() == GameStatus.FREEZED) {
                finish()
                Toast.makeText(this, R.string.tst_wait, Toast.LENGTH_LONG).show()
                return
            }

            // you are the author
            if (it.author?.uuid == AuthManager.userId) {
                // showing your game before it's over
                if (it.status() < GameStatus.RESULTS) {
                    go(GameAuthorFragment())
                } else {
                    // show total results
                    when (it.type()) {

                        GameType.PHRASE -> go(GuessPhotoSecondFragment())

                        GameType.MEDIA -> go(GuessPhraseFragment())
                    }
                }

                // someone's else game
            } else {

                when (it.type()) {
                    GameType.PHRASE -> {

                        // This relies on GameStatus ordering: statuses before VOTING open the
                        // first guessing step, and later statuses open the second.
                        if (it.status() < GameStatus.VOTING) {
                            go(GuessPhotoFirstFragment())
                        } else {
                            go(GuessPhotoSecondFragment())
                        }
                    }

                    GameType.MEDIA -> go(GuessPhraseFragment())
                }
            }
        }
    }

    fun nextStep() {
        // Runs the routing again against the manager's current game value.
        this.onInit()
    }
}
