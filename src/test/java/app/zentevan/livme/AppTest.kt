package app.zentevan.livme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.LiveEvent
import app.zentevan.livme.data.UserManager
import backend.Backend
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Shared set-up: one backend stand-in for the JVM, the app pointed at it, signed out.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Started on first read; every later test class in the JVM reuses the same running backend
         * and address.
         */
        val base: String by lazy {
            // Retrofit and OkHttp then call back on the main looper, as on a phone.
            System.setProperty("java.vm.name", "Dalvik")
            Backend().start().also { System.setProperty("livme.backend", it) }
        }
    }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun signOut() {
        // Reading base makes sure the backend runs before any app code in this test.
        base
        AuthManager.store(app, null)
        UserManager.store(null)
        // an event left unconsumed by an earlier test would log out this one's first screen
        AuthManager.unauthLive = LiveEvent()
    }

    /** Lets the stand-in answer: idles the main looper until [done] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        // do-while: the looper is idled at least once, even when done already holds or timeoutMs
        // is 0, so waitFor(0) runs one round.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives the backend's threads time to answer; idleFor only moves the
            // looper's clock.
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < end)
        // Runs whatever was posted after the last round.
        shadowOf(Looper.getMainLooper()).idle()
    }

    val opened = ArrayList<ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(app, cls)
        i.setClassName(app, cls.name)
        // setup() takes the activity through create, start and resume, so it is in front on
        // return.
        return Robolectric.buildActivity(cls, i).setup().also { opened.add(it) }.get()
    }

    /**
     * Answers still on their way land, then the screens opened by a test are closed, so none
     * stays in front for the next test.
     */
    @After
    fun closeScreens() {
        waitFor(500)
        // Newest first, as a back stack unwinds; runCatching covers screens already destroyed, as
        // openGame does to an earlier GameActivity.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
    }

    fun Activity.text(id: Int): String = window.decorView.text(id)

    fun Activity.click(id: Int) = window.decorView.click(id)

    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
}
