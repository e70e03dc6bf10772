/*
 * Tests the password-restore screen reached from sign-in. It checks three inputs: a malformed
 * email that is refused with no call, an address with no account, and a known one whose link is
 * sent. It also checks that the screen opened from settings hides both the login and the register
 * buttons.
 */
package app.zentevan.livme.ui

import android.view.View
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.await
import app.zentevan.livme.snack
import app.zentevan.livme.tap
import app.zentevan.livme.type
import app.zentevan.livme.uid
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Test

class ForgotTest : AppTest() {

    @Test
    fun restoreChecksTheEmailTellsSentOrUnknownAndSettingsOpensItInRestoreMode() {
        val u = user()
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.btnForgot)
        // The screen is launched with the intent that sign-in started, so any extras it carried
        // reach the screen.
        val f = launch(ForgotActivity::class.java, auth.nextStarted()!!)
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.btnLogin).visibility)

        f.type(R.id.etEmail, "ann.mail.io")
        f.tap(R.id.btnRestorePassword)
        val invalid = f.getString(R.string.error_email_er)
        await(invalid) { f.snack() }
        waitFor(1000)
        assertEquals(invalid, f.snack()) // nothing sent: a call would answer err_email_not_fount

        // uid() makes the address unique, so no account can match it.
        f.type(R.id.etEmail, "nobody${uid()}@ex.io")
        f.tap(R.id.btnRestorePassword)
        await(f.getString(R.string.err_email_not_fount)) { f.snack() }

        f.type(R.id.etEmail, u.email!!)
        f.tap(R.id.btnRestorePassword)
        // On success the message is the resource text, a space, then the address.
        await(f.getString(R.string.restore_link_sent) + " " + u.email) { f.snack() }

        val settings = launch(SettingsActivity::class.java)
        settings.click(R.id.btnPwd)
        val restore = launch(ForgotActivity::class.java, settings.nextStarted()!!)
        // Opened from settings, the screen shows neither way back to sign-in.
        assertEquals(View.GONE, restore.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, restore.findViewById<View>(R.id.btnRegister).visibility)
    }
}
