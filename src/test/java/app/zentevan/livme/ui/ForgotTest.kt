package app.zentevan.livme.ui

import android.view.View
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.UUID

class ForgotTest : AppTest() {

    @Test
    fun restoreChecksTheEmailTellsSentOrUnknownAndSettingsOpensItInRestoreMode() {
        val u = newUser()
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.btnForgot)
        val f = launch(ForgotActivity::class.java, auth.nextStarted()!!)
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.btnLogin).visibility)

        f.type(R.id.etEmail, "ann.mail.io")
        f.tap(R.id.btnRestorePassword)
        val invalid = f.getString(R.string.error_email_er)
        assertSnack(f, invalid)
        waitFor(1000)
        assertEquals(invalid, f.snack()) // nothing sent: a call would answer err_email_not_fount

        f.type(R.id.etEmail, "nobody${UUID.randomUUID().toString().take(8)}@ex.io")
        f.tap(R.id.btnRestorePassword)
        assertSnack(f, f.getString(R.string.err_email_not_fount))

        f.type(R.id.etEmail, u.email!!)
        f.tap(R.id.btnRestorePassword)
        assertSnack(f, f.getString(R.string.restore_link_sent) + " " + u.email)

        val settings = launch(SettingsActivity::class.java)
        settings.click(R.id.btnPwd)
        val restore = launch(ForgotActivity::class.java, settings.nextStarted()!!)
        assertEquals(View.GONE, restore.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, restore.findViewById<View>(R.id.btnRegister).visibility)
    }
}
