/*
 * Tests sign-in through AuthActivity. It covers the email form with its local checks and the
 * backend's wrong-password answer, and each social button with a cancelled result and then a
 * successful one. It also checks that a session needs both id and token and that a rejected token
 * only raises the lost-session event. Results from other activities are delivered by hand through
 * the runner's shadows, and each step waits for the backend's answer.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Rest
import app.zentevan.livme.User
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
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {

    @Test
    fun signInFromMainChecksInputRejectsWrongPasswordThenStoresUserAndMainReloads() {
        val u = user()
        val main = launch(MainActivity::class.java)
        // Null until the games list has an adapter with a list; it is later compared by identity
        // to see whether the feed was rebuilt.
        fun feed() = (main.findViewById<RecyclerView>(R.id.rvGames)?.adapter as? PagedListAdapter<*, *>)?.currentList
        await { feed() != null }
        val guestFeed = feed()
        // Selecting tab 4 as a guest starts AuthActivity for a result, with the request code that
        // the main screen receives back later.
        main.findViewById<TabLayout>(R.id.tabsMain).getTabAt(4)!!.select()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(NavigationUtils.AUTH_CODE, started.requestCode)
        val a = launch(AuthActivity::class.java, started.intent)

        a.type(R.id.etEmail, "ann.mail.io")
        a.type(R.id.etPwd, "abcd")
        a.tap(R.id.btnAuth)
        val errors = a.getString(R.string.err_email) + "\n" + a.getString(R.string.err_pwd)
        await(errors) { a.snack() }
        waitFor(1000)
        assertEquals(errors, a.snack()) // nothing sent: a call would answer err_login

        a.type(R.id.etEmail, u.email!!)
        a.type(R.id.etPwd, "wrong1")
        a.tap(R.id.btnAuth)
        await(a.getString(R.string.err_login)) { a.snack() }
        assertFalse(AuthManager.isAuth())

        a.type(R.id.etPwd, "secret1")
        a.tap(R.id.btnAuth)
        await { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(u.uuid, AuthManager.userId)
        assertEquals(u.token, AuthManager.token)

        // The name is changed at the backend before the result arrives, so seeing Ann shows that
        // the main screen reloaded the user rather than reusing the stored one.
        api.updateMe(u.uuid, u.token!!, mapOf("name" to "Ann")).execute()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        await("Ann") { UserManager.currentUserLive.value?.name }
        // A different PagedList object, not equal contents, shows the feed was rebuilt after
        // sign-in.
        await { feed() !== guestFeed }
    }

    @Test
    fun facebookGoogleAndVkResultsSignInThroughUserFromSnAndFailuresShowTheError() {
        initSdks()
        val n = uid()
        val failed = app.getString(R.string.err_social_auth)

        // Shared flow for one provider. The first result is a failure that must show
        // err_social_auth, and the second is a success that must finish the screen with RESULT_OK.
        // The current user must then be the one whose uuid AuthManager stored.
        fun signIn(button: Int, fail: (Activity, Int) -> Unit, ok: (Activity, Intent) -> Unit): User {
            val a = launch(AuthActivity::class.java)
            a.click(button)
            val s = shadowOf(a).nextStartedActivityForResult
            fail(a, s.requestCode)
            await(failed) { a.snack() }
            ok(a, s.intent)
            await { a.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
            await(AuthManager.userId) { UserManager.currentUserLive.value?.uuid }
            return UserManager.currentUserLive.value!!
        }

        val fb = signIn(R.id.btnFb, { a, code -> shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null) }) { a, i ->
            assertEquals(FacebookActivity::class.java.name, i.component?.className)
            // The login request that the SDK put in the intent is read back. It is paired with a
            // made-up token through the SDK's non-public factory, so the result parcel has the
            // shape the SDK reads.
            val request = i.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<android.os.Parcelable>("request")!!
            val token = AccessToken("fbtok$n", "000000000000000", "fb$n", listOf("public_profile"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
            val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token) as android.os.Parcelable
            shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        }
        // The nickname is expected to be the token's user id with an fb_ prefix.
        assertEquals("fb_fb$n", fb.nickname)

        val google = signIn(R.id.btnGoogle, { a, code ->
            assertEquals(158, code)
            shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))
        }) { a, i ->
            val account = GoogleSignInAccount.zaa("""{"id":"g$n","tokenId":"gt","email":"g$n@ex.io","displayName":"Gail$n",
                "expirationTime":"4102444800","grantedScopes":[],"obfuscatedIdentifier":"o"}""")
            shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
        // The email and display name in the account JSON are expected back as the user's email and
        // nickname.
        assertEquals("g$n@ex.io" to "Gail$n", google.email to google.nickname)

        // The result is a string of key=value pairs; masking the hash of n keeps user_id
        // non-negative.
        val vk = signIn(R.id.btnVK, { a, code -> shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, Intent()) }) { a, i ->
            shadowOf(a).receiveResult(i, Activity.RESULT_OK,
                Intent().putExtra("extra-token-data", "user_id=${n.hashCode() and 0xffffff}&access_token=vk$n&email=vk$n@ex.io"))
        }
        assertEquals("vk$n@ex.io", vk.email)
    }

    @Test
    fun signedInNeedsIdAndTokenAndA403OnlySignalsTheLostSession() {
        // Neither half alone is a session: an id without a token and a token without an id both
        // leave isAuth false.
        AuthManager.userId = "someone"
        assertFalse(AuthManager.isAuth())
        AuthManager.userId = null
        AuthManager.token = "token"
        assertFalse(AuthManager.isAuth())
        val u = user()
        AuthManager.store(app, u)
        assertTrue(AuthManager.isAuth())

        // A wrong token makes getMe fail. unauthLive must fire exactly once, and onError must not
        // be called for it.
        var lost = 0
        val errors = mutableListOf<String?>()
        val observer = androidx.lifecycle.Observer<Void> { lost++ }
        AuthManager.unauthLive.observeForever(observer)
        api.getMe(u.uuid, u.uuid, "wrong").enqueue(object : Rest.BaseCallback<User>() {
            override fun onError(error: String?) { errors += error }
        })
        await { lost > 0 }
        AuthManager.unauthLive.removeObserver(observer)
        assertEquals(1 to emptyList<String?>(), lost to errors)
    }
}
