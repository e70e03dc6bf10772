/*
 * Runs the app's start path as one test against the test backend. It seeds two games by another
 * user, then opens SplashActivity and launches each following screen by hand from the intent the
 * previous screen started. The visible texts of each screen are printed along the way.
 */
package app.zentevan.livme

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.zentevan.livme.ui.MainActivity
import app.zentevan.livme.ui.SplashActivity
import app.zentevan.livme.ui.WelcomeActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The start: `mvn -B test -Dtest=Start`. Runs the backend stand-in, where another player has made
 * two games, then launches the app from SplashActivity and prints each screen the user reaches.
 */
@Config(qualifiers = "w411dp-h891dp")
class Start : AppTest() {

    @Test
    fun start() {
        seedGames()
        val splash = launch(SplashActivity::class.java)
        show(splash)
        // Advances three seconds of main-looper time so that the splash has started its next
        // screen before nextStarted is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val welcome = launch(WelcomeActivity::class.java, splash.nextStarted()!!)
        show(welcome)
        welcome.click(R.id.btnSkip)
        val main = launch(MainActivity::class.java, welcome.nextStarted()!!)
        // Waits until some visible text holds a hash sign, meaning the feed has shown a seeded
        // game's tag.
        waitFor { texts(main.window.decorView).any { it.contains("#") } }
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden or off-screen views are dropped together with their children, so only what a user
        // could see is printed.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> listOf()
    }

    private fun seedGames() {
        // The author is registered directly so the seeded games carry fixed nickname, header and
        // tag texts.
        val author = api.register("painter", "painter@example.org", "secret1", "79990000000").execute().body()!!
        game(author, "Guess my phrase", "#sea", association = "A quiet harbour")
        game(author, "Show me a photo", "#sun", "assoc", 5, "Morning")
    }
}
