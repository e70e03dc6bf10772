/*
 * Sign-in screen that logs a user in by email and password or through Facebook, Google or VK, and
 * on success stores the user with AuthManager and UserManager, sets RESULT_OK and finishes. onInit
 * builds the Google client, wires the buttons and attaches text watchers that keep errorMessages
 * current for tryAuth. Social logins return through onActivityResult, which hands the result to
 * the Facebook and VK SDKs and checks request codes 158 (Google) and 123 (registration). Every
 * social path ends in socialAuth, and every social failure ends in the same snackbar.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import android.util.Log
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.requests.VKRequest
import kotlinx.android.synthetic.main.activity_auth.*
import org.json.JSONObject

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * that Android uses to create activities, and the default layout is the one used.
 */
class AuthActivity(private val layId: Int = R.layout.activity_auth) : 
    BasicActivity() {
    override fun getLayId(): Int = layId

    /**
     * Guards tryAuth against repeated taps. It is set before an attempt and cleared on a
     * validation error, on a failed login or after success.
     */
    private var inProgress = false

    /**
     * Null means both fields passed validation. Otherwise it holds one message per invalid field.
     * onInputChanged rebuilds it on every keystroke, and tryAuth treats null as "ready to submit".
     */
    private var errorMessages: ArrayList<String>? = null

    /**
     * Social
     */

    private lateinit var googleClient: GoogleSignInClient

    /**
     * Facebook delivers login results only when onActivityResult forwards them to this manager.
     */
    private var callbackManager: CallbackManager  = CallbackManager.Factory.create()

    override fun onInit() {

        /**
         * GOOGLE
         */

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()

        // lateinit field assigned here. loginGoogle reads signInIntent from it, so it must not run
        // before onInit.
        googleClient = GoogleSignIn.getClient(this, gso)

        /**
         * ON CLICKS
         */

        btnBack.onThrottledClick {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        btnRegister.onThrottledClick {
            // Request code 123 is matched in onActivityResult. A registration that returns
            // RESULT_OK closes this screen too.
            startActivityForResult(
                Intent(it, RegisterActivity::class.java),
                123
            )
        }

        btnFb.onThrottledClick { loginFacebook() }
        btnGoogle.onThrottledClick { loginGoogle() }
        btnVK.onThrottledClick { loginVK() }

        btnForgot.onThrottledClick {
            startActivity(Intent(this, ForgotActivity::class.java))
        }

        btnAuth.onThrottledClick { tryAuth() }

        etEmail.addTextChangedListener(object: Utils.SimpleTextWatcher(){
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()                
            }
        })

        etPwd.addTextChangedListener(object: Utils.SimpleTextWatcher(){
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })

        // Runs once at start so validation reflects the initial text. With both fields empty,
        // errorMessages gets two entries and the button is dimmed to 0.7.
        onInputChanged()
    }

    /**
     * VK
     */

    private fun loginVK() {
        // The outcome arrives later through onActivityResult, which handles it with a
        // VKAuthCallback.
        VK.login(this, listOf(VKScope.FRIENDS))
    }  

    private fun loginGoogle() {
        // An account already signed in on this device skips the interactive flow. This path sends
        // no sn_avatar, unlike handleSignInResult.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account != null) {
           socialAuth("google", account.id ?: "", 
                account.idToken ?: "", hashMapOf(
                    "sn_email" to (account.email ?: ""),
                    "sn_firstname" to (account.displayName ?: ""),
                    "sn_nickname" to (account.displayName ?: "")
            ))
       } else {
            val signInIntent: Intent = googleClient.signInIntent
            // Request code 158 routes the result to handleSignInResult.
            startActivityForResult(signInIntent, 158)
       }
    }

    private fun socialAuth(socialName: String, id: String, token: String, params: Map<String,String?>?) {
        // A null params map becomes an empty map. On failure the activity stays open and only a
        // snackbar is shown.
        AuthManager.socialAuth(socialName, id, token, params ?: mapOf()) { success, user ->
            if (success) {
                AuthManager.store(this, user)
                UserManager.store(user)
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                Snackbar.make(btnAuth, getString(R.string.err_social_auth), Snackbar.LENGTH_LONG).show()           
            }
            
        }
    }

    internal fun onSocialError() {
        Snackbar.make(btnAuth, getString(R.string.err_social_auth), Snackbar.LENGTH_LONG).show()
    }

    private fun loginFacebook() {
        // The login screen's result reaches the callback below only through callbackManager in
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
        LoginManager.getInstance().registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {

                val id = result?.accessToken?.userId
                val token = result?.accessToken?.token

                // Any exception while reading the current profile, such as a null profile, gives
                // an empty map, so login goes on without profile fields.
                val fields = try {                    
                    hashMapOf(
                        "sn_nickname" to (Profile.getCurrentProfile().name ?: ""),
                        "sn_firstname" to Profile.getCurrentProfile().firstName,
                        "sn_lastname" to Profile.getCurrentProfile().lastName,
                        "sn_avatar" to Profile.getCurrentProfile().getProfilePictureUri(500, 500).toString()
                    )
                } catch (e: Exception) {
                    hashMapOf<String, String?>()
                }

                // Both the user id and the token are needed. If either is missing, no request is
                // sent.
                if (id != null && token != null) {
                    socialAuth("fb", id, token, fields)
                } else {
                    onSocialError()
                }
            }

            override fun onCancel() {
                onSocialError()
            }

            override fun onError(error: FacebookException?) {
                onSocialError()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to both the Facebook and VK handlers whatever the request code, and
        // each checks whether the result is its own.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        VK.onActivityResult(requestCode, resultCode, data, object: VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                Log.v("wtf_social", "id: ${token.userId}")
                // After VK login, users.get fetches the name and photo_100 for this user id. If
                // the request fails, login still continues with only the token's data.
                VK.execute(VKRequest<JSONObject>("users.get")
                    .addParam("user_ids", token.userId)
                    .addParam("fields", "photo_100"), 
                    object: VKApiCallback<JSONObject> {
                        override fun fail(error: Exception) {
                            continueWithVK(token, null)
                        }

                        override fun success(result: JSONObject) {
                            // The profile is the first object of the "response" array. A missing
                            // array or element gives null, and continueWithVK then skips the
                            // profile fields.
                            continueWithVK(token, result.optJSONArray("response")?.optJSONObject(0))
                        }
                    })
            }

            override fun onLoginFailed(errorCode: Int) {
                onSocialError()
            }
        })
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 158) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
		}
        // Registration finished with RESULT_OK, so this screen closes without setting its own
        // result.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    internal fun continueWithVK(token: VKAccessToken, profile: JSONObject?) {
        // Email and phone come from the token, with empty strings when absent.
        var params = hashMapOf<String, String?>(
            "sn_email" to (token.email ?: ""),
            "sn_phone" to (token.phone ?: "")
        )
        if (profile != null) {
            params["sn_firstname"] = profile.optString("first_name") ?: ""
            params["sn_lastname"] = profile.optString("last_name") ?: ""
            params["sn_avatar"] = profile.optString("photo_100") ?: ""
        }

        // The numeric user id is turned into a string through the template.
        socialAuth("vk", "${token.userId}", token.accessToken, params)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
		try {
			// getResult throws ApiException when sign-in failed or was cancelled, which leads to
			// onSocialError.
			val account = completedTask.getResult(ApiException::class.java);
			socialAuth("google", account?.id ?: "", 
                account?.idToken ?: "", hashMapOf(
                    "sn_email" to (account?.email ?: ""),
                    "sn_firstname" to (account?.displayName ?: ""),
                    "sn_nickname" to (account?.displayName ?: ""),
                    "sn_avatar" to (account?.getPhotoUrl()?.toString() ?: "")
            ))
		} catch (e: ApiException) {
			onSocialError()
		}
	}


    // If input is correctly filled, we can enable auth button.
    private fun onInputChanged() {
        val emailValid = Utils.isValidEmail(etEmail.text.toString())
        // The password needs at least five characters, so "abcd" fails and "abcde" passes.
        val pwdValid = etPwd.text.toString().length >= 5

        if (emailValid && pwdValid) {
            btnAuth.alpha = 1f
            errorMessages = null
        } else {
            // The button stays clickable when dimmed. Tapping it then shows the collected messages
            // instead of logging in.
            btnAuth.alpha = 0.7f
            errorMessages = arrayListOf<String>()

            if (!emailValid){
                errorMessages?.add(getString(R.string.err_email))
            }

            if (!pwdValid){
                errorMessages?.add(getString(R.string.err_pwd))
            }
        }
    }

    private fun tryAuth() {
        if (inProgress) {
            return
        }

        // Blocking repeated auth attempts.
        inProgress = true

        // Keyboard will be hidden on auth.
        Utils.hideKeyboardFrom(this.currentFocus)

        // Validity is taken from errorMessages, which onInputChanged keeps current, rather than by
        // checking the fields again.
        if (errorMessages == null) {
            authorize(etEmail.text.toString(), etPwd.text.toString())
        } else {
            // Cleared here so the user can tap again after fixing the input.
            inProgress = false
            Snackbar.make(btnAuth, buildMessage(errorMessages!!), Snackbar.LENGTH_LONG).show();
        }
    }

    private fun authorize(email: String, pwd: String) {        
        AuthManager.auth(email, pwd) { success, user, err ->
            
            if (!success) {
                // Cleared on failure so another attempt is possible, and the snackbar gives the
                // reason.
                inProgress = false
                Snackbar.make(btnAuth, getString(R.string.err_login), Snackbar.LENGTH_LONG).show()                
            } else {
                AuthManager.store(this, user)
                UserManager.store(user)

                setResult(Activity.RESULT_OK)
                finish()

                // Reset after finish, while the activity is already closing.
                inProgress = false
            }
        }
    }

}
