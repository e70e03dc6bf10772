/*
 * Tests three information screens, each through its own buttons. The coins screen shows the
 * wallet, links to the rules and opens a wallet counter held within its limits. The rules screen
 * expands and collapses seven sections. The settings screen opens its links and stores the night
 * mode. Night mode is process-wide state, so the settings test resets it at the end.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.signIn
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InfoScreensTest : AppTest() {

    @Test
    fun coinsInfoShowsTheWalletAndLeadsToRulesAndAWalletCounterHeldWithin0To5000() {
        signIn(user())
        val info = launch(CoinsInfoActivity::class.java)
        assertEquals("0", info.text(R.id.lblWallet))
        info.click(R.id.btnDetails1)
        assertEquals(RulesActivity::class.java.name, info.nextStarted()?.component?.className)
        info.click(R.id.btnFill)
        // The wallet opens with the intent the Fill button started.
        val wallet = launch(WalletActivity::class.java, info.nextStarted())

        wallet.click(R.id.btnPlusCoins)
        wallet.click(R.id.btnPlusPrice)
        // One tap on each plus button gives 102 on the coin counter.
        assertEquals("102", wallet.text(R.id.tvCoins))
        // 103 taps take the counter below zero, so the price showing 0 proves the floor, and the
        // price button dims to 0.7.
        repeat(103) { wallet.click(R.id.btnMinusCoins) }
        assertEquals("0", wallet.text(R.id.tvPrice))
        assertEquals(0.7f, wallet.findViewById<View>(R.id.btnPrice).alpha)
        // 5001 taps from 0 would pass 5000 by one, so showing 5000 proves the cap.
        repeat(5001) { wallet.click(R.id.btnPlusCoins) }
        assertEquals("5000", wallet.text(R.id.tvPrice))
    }

    @Test
    fun eachOfTheSevenRuleSectionsExpandsAndCollapses() {
        val rules = launch(RulesActivity::class.java)
        val sections = listOf(R.id.btnDetails1 to R.id.rulesDetailed1, R.id.btnDetails2 to R.id.rulesDetailed2,
            R.id.btnDetails3 to R.id.rulesDetailed3, R.id.btnDetails4 to R.id.rulesDetailed4,
            R.id.btnDetails5 to R.id.rulesDetailed5, R.id.btnDetails6 to R.id.rulesDetailed6,
            R.id.btnDetails7 to R.id.rulesDetailed7)
        // True for each section whose detail view is visible, in the order of the list above.
        fun shown() = sections.map { rules.findViewById<View>(it.second).visibility == View.VISIBLE }
        assertEquals(List(7) { false }, shown())
        sections.forEach { rules.click(it.first) }
        assertEquals(List(7) { true }, shown())
        rules.click(R.id.btnDetails3)
        // Index 2 is the third section; a second tap on its button collapses it alone.
        assertEquals(List(7) { it != 2 }, shown())
    }

    @Test
    fun settingsStoreNightModeAndOpenPasswordPrivacySupport() {
        val settings = launch(SettingsActivity::class.java)
        assertEquals(settings.getString(R.string.lbl_dark), settings.text(R.id.tvNight))
        assertTrue(settings.text(R.id.lblVersion).endsWith(" 1.5.8"))
        settings.click(R.id.btnPwd)
        val pwd = settings.nextStarted()!!
        // Comparing a pair checks the target screen and the "restore" extra together; with false
        // as the default, a missing extra fails.
        assertEquals(ForgotActivity::class.java.name to true, pwd.component?.className to pwd.getBooleanExtra("restore", false))
        settings.click(R.id.btnPrivacy)
        assertEquals("https://docs.example/privacy-en", settings.nextStarted()?.getStringExtra("url"))
        settings.click(R.id.btnSupport)
        val chooser = settings.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@mail.example", mail.dataString)

        // The mode is stored in the default preferences under "mode"; -1 as the default makes a
        // missing value fail.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val night = settings.findViewById<Switch>(R.id.swNight)
        // Setting isChecked fires the switch's listener, which changes both the global mode and
        // the stored value.
        night.isChecked = true
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("mode", -1))
        night.isChecked = false
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("mode", -1))
        // The default night mode is static for the whole process, so it is reset for the tests
        // that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
