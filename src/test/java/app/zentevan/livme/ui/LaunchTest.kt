/*
 * Tests where the splash screen sends the user: to the welcome pages on the first run and straight
 * to main after that. It also checks that a splash closed early starts nothing, and that a night
 * mode chosen on the splash is applied at the next launch. The runs within a test share stored
 * state, so their order matters.
 */
package app.zentevan.livme.ui

import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.later
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LaunchTest : AppTest() {

    /**
     * Launches the splash, moves time on by 3 s, and returns the class of the screen it started,
     * or null if it started none.
     */
    private fun splashRoutesTo(): String? {
        val splash = launch(SplashActivity::class.java)
        later(3000)
        return splash.nextStarted()?.component?.className
    }

    @Test
    fun firstRunShowsWelcomePagesThenMainAndLaterRunsGoStraightToMain() {
        assertEquals(WelcomeActivity::class.java.name, splashRoutesTo())

        val welcome = launch(WelcomeActivity::class.java)
        val pager = welcome.findViewById<ViewPager>(R.id.vpWelcome)
        assertEquals(4, pager.adapter!!.count)
        // Three taps on Next go from page 0 to page 3, the last of four, where Next becomes Start
        // and Skip is hidden.
        repeat(3) { welcome.click(R.id.btnNext) }
        assertEquals(3, pager.currentItem)
        assertEquals(welcome.getString(R.string.btn_start__), welcome.text(R.id.btnNext))
        assertEquals(View.INVISIBLE, welcome.findViewById<View>(R.id.btnSkip).visibility)
        // Next on the last page completes the welcome pages, so the splash run below goes straight
        // to main.
        welcome.click(R.id.btnNext)
        assertEquals(MainActivity::class.java.name, welcome.nextStarted()?.component?.className)

        assertEquals(MainActivity::class.java.name, splashRoutesTo())

        val left = launch(SplashActivity::class.java)
        opened.last().pause().stop().destroy() // Back during the splash
        later(3000)
        // A splash destroyed before its delay ends starts no screen.
        assertNull(left.nextStarted())
    }

    @Test
    fun nightModeChosenOnSplashIsAppliedAtTheNextLaunch() {
        val splash = launch(SplashActivity::class.java)
        splash.findViewById<Switch>(R.id.swNight).isChecked = true
        // The global mode is overwritten so that the check below passes only if the relaunched
        // splash applies the stored choice again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        launch(SplashActivity::class.java)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
