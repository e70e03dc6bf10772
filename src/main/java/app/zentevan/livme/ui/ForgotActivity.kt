/*
 * Lets a user request a password-reset link by email. Every edit to the email field re-validates
 * it: the result is stored in errorMessage and the restore button is dimmed when the email is
 * invalid. Tapping restore either shows that stored error in a Snackbar or calls
 * AuthManager.restore. The inProgress flag blocks repeat requests and is cleared only when a
 * request fails.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.onThrottledClick
import com.google.android.material.snackbar.Snackbar

class ForgotActivity(private val layId: Int = R.layout.activity_forgot) : BasicActivity() {
    override fun getLayId(): Int = layId

    override fun onInit() {
        // When the activity is started with the "restore" extra set to true, the login and
        // register links are hidden, leaving only back and restore.
        if (intent.getBooleanExtra("restore", false)) {
            findViewById<TextView>(R.id.btnLogin).visibility = View.GONE
            findViewById<TextView>(R.id.btnRegister).visibility = View.GONE
        }

        // This screen finishes before RegisterActivity starts, so pressing back from registration
        // does not return here.
        findViewById<TextView>(R.id.btnRegister).onThrottledClick {
            finish()
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        findViewById<TextView>(R.id.btnLogin).onThrottledClick {
            finish()
        }
        findViewById<ImageView>(R.id.btnBack).onThrottledClick {
            finish()
        }
        findViewById<TextView>(R.id.btnRestorePassword).onThrottledClick {
            tryRestore()
        }
        findViewById<EditText>(R.id.etEmail).addTextChangedListener(object : Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        // Runs once at start so that an empty field already sets the error and dims the button
        // before any typing.
        onInputChanged()
    }

    /**
     * A null value means the current email passed validation; otherwise it holds the message that
     * tryRestore shows.
     */
    private var errorMessage :String? = null

    private fun tryRestore() {
        if (errorMessage == null) {
            val et = findViewById<EditText>(R.id.etEmail)
            restorePwd(et.text.toString())
        } else {
            Snackbar.make(findViewById<TextView>(R.id.btnRestorePassword), errorMessage!!, Snackbar.LENGTH_LONG).show()
        }
    }

    private var inProgress = false
    private fun restorePwd(email: String) {
        // Because the flag is reset only on failure, later taps after a successful send are
        // ignored for the rest of this activity's life.
        if (inProgress) return
        inProgress = true
        Utils.hideKeyboardFrom(findViewById<EditText>(R.id.etEmail))
        AuthManager.restore(email) { success, _ ->
            if (success) Snackbar.make(findViewById<TextView>(R.id.btnRestorePassword),
                getString(R.string.restore_link_sent) + " " + email,
                Snackbar.LENGTH_LONG).show()
            else {
                inProgress = false
                Snackbar.make(findViewById<TextView>(R.id.btnRestorePassword), getString(R.string.err_email_not_fount), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun onInputChanged() {
        // For example, an empty field fails validation, so the button alpha becomes 0.7 and the
        // error is set.
        if (Utils.isValidEmail(findViewById<EditText>(R.id.etEmail).text.toString())) {
            findViewById<TextView>(R.id.btnRestorePassword).alpha = 1.0f
            errorMessage = null
        } else {
            errorMessage = getString(R.string.error_email_er)
            findViewById<TextView>(R.id.btnRestorePassword).alpha = 0.7f
        }
    }
}
