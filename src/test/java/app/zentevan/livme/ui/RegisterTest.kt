/*
 * Walks through RegisterActivity, which AuthActivity starts for a result: the three document
 * links, the form's own checks, the server's refusal of a taken email and nickname, a successful
 * sign-up that signs the user in, and the OK result that closes AuthActivity.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.CheckBox
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.initSdks
import app.zentevan.livme.snack
import app.zentevan.livme.tap
import app.zentevan.livme.type
import app.zentevan.livme.uid
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {

    private fun Activity.fill(nick: String, email: String, phone: String, pwd: String) {
        type(R.id.etNick, nick); type(R.id.etEmail, email); type(R.id.etPhone, phone); type(R.id.etPwd, pwd)
    }

    @Test
    fun registerChecksFiveFieldsShowsTakenEmailAndNickThenSignsUpAndLinksOpenWebPages() {
        initSdks()
        val n = uid()
        val taken = user()
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.btnRegister)
        // btnRegister starts the screen for a result; its intent is reused below to launch
        // RegisterActivity and to send the result back.
        val started = shadowOf(auth).nextStartedActivityForResult
        val r = launch(RegisterActivity::class.java, started.intent)

        var link: Intent? = null
        // Each link opens WebActivity with its page name in the url; the last one is kept to check
        // what the WebView loads.
        for ((id, page) in listOf(R.id.tvConf to "privacy", R.id.btnTerms to "terms", R.id.btnTermsS to "rules")) {
            r.click(id)
            link = r.nextStarted()!!
            assertEquals(WebActivity::class.java.name, link.component?.className)
            assertEquals("https://documents.example/$page/default", link.getStringExtra("url"))
        }
        val web = launch(WebActivity::class.java, link)
        assertEquals(link!!.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        r.fill("nick", "bad$n.io", "7999000112", "abcd")
        r.tap(R.id.btnProceedRegister)
        // All five errors show in one snackbar, one per line, in this order, and the unchecked
        // boxes count as the fifth.
        val errors = listOf(R.string.error_email, R.string.error_password, R.string.error_nickname, R.string.error_phone,
            R.string.error_checks).joinToString("\n") { r.getString(it) }
        await(errors) { r.snack() }
        // restore answers 404 for an email that no account has, so the bad form created none.
        assertEquals(404, api.restore("bad$n.io").execute().code()) // nothing was sent

        r.findViewById<CheckBox>(R.id.cbRules).isChecked = true
        r.findViewById<CheckBox>(R.id.cbConfident).isChecked = true
        // The form is valid now, so only the server can refuse it, and it names both taken fields
        // at once.
        r.fill(taken.nickname, taken.email!!, "79990001122", "secret1")
        r.tap(R.id.btnProceedRegister)
        await(r.getString(R.string.err_already_email) + "\n" + r.getString(R.string.error_already_nick)) { r.snack() }

        r.fill("nick$n", "new$n@ex.io", "+7999000112", "secret2")
        r.tap(R.id.btnProceedRegister)
        await { r.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(r).resultCode)
        val me = api.auth("new$n@ex.io", "secret2").execute().body()!!
        assertEquals(me.uuid to me.token, AuthManager.userId to AuthManager.token)
        await("nick$n") { UserManager.currentUserLive.value?.nickname }
        // The phone reaches the server as it was typed, plus sign included.
        assertEquals("+7999000112", me.userPhone)

        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(auth.isFinishing)
    }
}
