/*
 * Runs a registration screen that collects email, password, nickname and phone plus two consent
 * checkboxes and submits them through UserManager.register. Every edit or checkbox toggle calls
 * onInputChanged, which re-validates the whole form and either clears errorMessages or fills it
 * with one localized message per failed check. tryRegister reads that shared state: null means the
 * form passed and the request is sent, otherwise the stored messages are shown in a Snackbar. On
 * success the user is stored through AuthManager and UserManager and the screen finishes with
 * RESULT_OK.
 */
package app.zentevan.livme.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick
import com.google.android.material.snackbar.Snackbar

class RegisterActivity(private val layId: Int = R.layout.activity_register) : BasicActivity() {

    /**
     * Null means the latest validation passed; a list holds one message per failed check and is
     * rebuilt on every input change, and briefly by a failed register callback.
     */
    private var errorMessages: MutableList<String>? = null
    /**
     * Set when a submission starts and cleared on every path that ends it, so taps while a request
     * is pending return at once.
     */
    private var inProgress = false

    override fun getLayId() = layId

    override fun onInit() {
        findViewById<ImageView>(R.id.btnBack).onThrottledClick {
            finish()
        }
        // The span range starts at index 15 and ends at the text length, so the layout text must
        // be at least 15 characters long or setSpan rejects the range.
        val word: CharSequence = findViewById<TextView>(R.id.tvConf).text
        val wordToSpan: Spannable = SpannableString(word)
        // Colours the consent text from the 15th character to the end
        wordToSpan.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.colorText4)),
            15,
            word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvConf).text = wordToSpan
        // Each of the three document links picks its Russian or default page from the R.bool.rus
        // resource, so the choice follows the device's resource qualifiers.
        findViewById<TextView>(R.id.tvConf).onThrottledClick {
            if (resources.getBoolean(R.bool.rus)) {
                NavigationUtils.goWeb(
                    it, "https://documents.example/privacy/ru"
                )
            } else {
                NavigationUtils.goWeb(
                    it, "https://documents.example/privacy/default"
                )
            }
        }
        findViewById<TextView>(R.id.btnTerms).onThrottledClick {
            if (resources.getBoolean(R.bool.rus)) {
                NavigationUtils.goWeb(
                    it, "https://documents.example/terms/ru"
                )
            } else {
                NavigationUtils.goWeb(
                    it, "https://documents.example/terms/default"
                )
            }
        }
        findViewById<TextView>(R.id.btnTermsS).onThrottledClick {
            if (resources.getBoolean(R.bool.rus)) {
                NavigationUtils.goWeb(
                    it, "https://documents.example/rules/ru"
                )
            } else {
                NavigationUtils.goWeb(
                    it, "https://documents.example/rules/default"
                )
            }
        }
        // Both checkboxes feed rulesOk, so toggling either one re-runs the whole validation.
        findViewById<CheckBox>(R.id.cbRules).setOnCheckedChangeListener { _, _ ->
            onInputChanged()
        }
        findViewById<CheckBox>(R.id.cbConfident).setOnCheckedChangeListener { _, _ ->
            onInputChanged()
        }
        findViewById<TextView>(R.id.btnProceedRegister).onThrottledClick {
            tryRegister()
        }
        // All four text fields use the same watcher, so any keystroke re-evaluates every field,
        // not just the edited one.
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object :
            Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        findViewById<EditText>(R.id.etEmail).addTextChangedListener(object :
            Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        findViewById<EditText>(R.id.etPwd).addTextChangedListener(object :
            Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        findViewById<EditText>(R.id.etNick).addTextChangedListener(object :
            Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        // Validates the empty form once at start, so errorMessages is filled and the button dimmed
        // before any input; otherwise errorMessages would still be null and a first tap would
        // submit empty fields.
        onInputChanged()
    }

    private fun tryRegister() {
        if (inProgress) return
        inProgress = true
        Utils.hideKeyboardFrom(currentFocus)
        if (errorMessages == null) {
            val email = findViewById<EditText>(R.id.etEmail).text.toString()
            val pwd = findViewById<EditText>(R.id.etPwd).text.toString()
            val nick = findViewById<EditText>(R.id.etNick).text.toString()
            val phone = findViewById<EditText>(R.id.etPhone).text.toString()
            // The callback reports success as a boolean plus the user on success or an error text
            // on failure; inProgress is cleared in both branches.
            UserManager.register(nick, email, pwd, phone) { result, user, error ->
                if (result) {
                    AuthManager.store(this, user)
                    UserManager.store(user)
                    setResult(RESULT_OK)
                    finish()
                    inProgress = false
                } else {
                    inProgress = false
                    // Server errors are recognised by substring; if the text matches neither known
                    // duplicate message, the list stays empty and an empty list is passed to
                    // buildMessage.
                    errorMessages = mutableListOf()
                    if (error?.contains("User with this Email already exists.") == true) {
                        errorMessages?.add(getString(R.string.err_already_email))
                    }
                    if (error?.contains("User with this Nickname already exists.") == true) {
                        errorMessages?.add(getString(R.string.error_already_nick))
                    }
                    Snackbar.make(
                        findViewById<TextView>(R.id.btnProceedRegister),
                        buildMessage(errorMessages!!),
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Reset to null because the form was valid when submitted and onInputChanged
                    // only runs on edits, so the next tap resubmits without further input.
                    errorMessages = null
                }
            }
        } else {
            // Local validation failed, so no request is made and the stored messages are shown
            // instead.
            inProgress = false
            Snackbar.make(
                findViewById<TextView>(R.id.btnProceedRegister),
                buildMessage(errorMessages!!),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun onInputChanged() {
        val emailOk = Utils.isValidEmail(findViewById<EditText>(R.id.etEmail).text.toString())
        // Password and nickname need at least 5 characters and the phone exactly 11; for example a
        // 10-digit phone leaves phoneOk false and adds error_phone.
        val pwdOk = findViewById<EditText>(R.id.etPwd).text.toString().length >= 5
        val nickOk = findViewById<EditText>(R.id.etNick).text.toString().length >= 5
        val phoneOk = findViewById<EditText>(R.id.etPhone).text.toString().length == 11
        val rulesOk = findViewById<CheckBox>(R.id.cbRules).isChecked &&
                findViewById<CheckBox>(R.id.cbConfident).isChecked
        if (emailOk && pwdOk && nickOk && phoneOk && rulesOk) {
            // Alpha only dims the button; it stays clickable so a tap on an invalid form can show
            // why.
            findViewById<TextView>(R.id.btnProceedRegister).alpha = 1.0f
            errorMessages = null
        } else {
            findViewById<TextView>(R.id.btnProceedRegister).alpha = 0.7f
            errorMessages = mutableListOf()
            if (!emailOk) errorMessages?.add(getString(R.string.error_email))
            if (!pwdOk) errorMessages?.add(getString(R.string.error_password))
            if (!nickOk) errorMessages?.add(getString(R.string.error_nickname))
            if (!phoneOk) errorMessages?.add(getString(R.string.error_phone))
            if (!rulesOk) errorMessages?.add(getString(R.string.error_checks))
        }
    }
}
