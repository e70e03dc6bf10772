package app.zentevan.livme.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.zentevan.livme.AppTest
import app.zentevan.livme.Media
import app.zentevan.livme.Rest
import app.zentevan.livme.User
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import com.google.gson.Gson
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Seeding the stand-in as other users, for the profile / rating tests.

private var seq = 0
private val api get() = Rest.instance()

fun newUser(stem: String, phone: String = ""): User {
    val nick = "$stem${System.nanoTime() % 100000}x${seq++}"
    return api.register(nick, "$nick@mail.example", "secret1", phone).execute().body()!!
}

fun AppTest.signIn(u: User) {
    AuthManager.store(app, u)
    UserManager.store(u)
    waitFor(50)
}

fun fetch(u: User): User = api.getMe(u.uuid, u.uuid, u.token!!).execute().body()!!

fun newGame(author: User, players: Int): String {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("media", "a.jpg", byteArrayOf(1, 2, 3).toRequestBody())
        .addFormDataPart("user_uuid", author.uuid).addFormDataPart("token", author.token!!).build()
    val res = OkHttpClient().newCall(Request.Builder().url("${AppTest.base}/livme/media/").post(body).build()).execute()
    val media = Gson().fromJson(res.body!!.string(), Media::class.java).uuid
    return api.newGame(author.uuid, author.token!!, "media", "sun", media, "tag", "Guess", players).execute().body()!!.uuid
}

fun answer(p: User, game: String) = api.sendAssociation(p.uuid, p.token!!, game, "moon").execute()

/** A one-player game that [player] wins: player +10 coins and a win, author +5 coins. */
fun finishedGame(author: User, player: User) {
    val g = newGame(author, 1)
    answer(player, g)
    val right = api.getGame(player.uuid, player.token, g).execute().body()!!.answers!!.first { !it.isMy }
    api.vote(player.uuid, player.token!!, g, right.uuid).execute()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Whether some TextView of the activity's window (e.g. a Snackbar's) shows [text]. */
fun Activity.shows(text: String): Boolean {
    fun find(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
    return find(window.decorView)
}

/** Waits for the stand-in until [actual] gives [expected], then asserts it. */
fun <T> AppTest.await(expected: T, actual: () -> T) {
    waitFor { actual() == expected }
    org.junit.Assert.assertEquals(expected, actual())
}
