package app.zentevan.livme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.ui.game.GameActivity
import com.facebook.internal.FacebookInitProvider
import com.google.gson.Gson
import com.vk.api.sdk.internal.VKInitProvider
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO

// What the tests share: data made at the stand-in as other users and devices would (synchronous
// calls), signing in, opening a game, waiting and looking things up on the screen.

val api: Rest.RestApi get() = Rest.instance()

/**
 * Eight hex characters of a random UUID keep nicknames and emails distinct across a run.
 */
fun uid() = UUID.randomUUID().toString().take(8)

/** A fresh user, nickname [stem] and a random tail, password "secret1". */
fun user(stem: String = "u", phone: String = ""): User =
    "$stem${uid()}".let { api.register(it, "$it@mail.example", "secret1", phone).execute().body()!! }

fun AppTest.signIn(u: User) {
    // Both managers are filled as a real sign-in would; waitFor(0) lets observers of the stored
    // user run.
    AuthManager.store(app, u)
    UserManager.store(u)
    waitFor(0)
}

/**
 * Viewer and subject are both u, so this is the user's own profile, friends included.
 */
fun fetch(u: User): User = api.getMe(u.uuid, u.uuid, u.token!!).execute().body()!!

/** The game as the stand-in keeps it, seen by [viewer] (a guest when null). */
fun fetch(g: Game, viewer: User? = null): Game = api.getGame(viewer?.uuid, viewer?.token, g.uuid).execute().body()!!

/**
 * A real 8x8 JPEG, so anything decoding the upload gets a valid image.
 */
fun photo(): File = File.createTempFile("pic", ".jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }

/** Uploads a photo as [u]; its media uuid. */
fun media(u: User): String {
    // Multipart form: the file part "media" plus user_uuid and token as fields.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("media", "a.jpeg", photo().asRequestBody())
        .addFormDataPart("user_uuid", u.uuid).addFormDataPart("token", u.token!!).build()
    val call = OkHttpClient().newCall(Request.Builder().url("${AppTest.base}/livme/media/").post(body).build())
    // The reply is Media JSON; only its uuid is kept.
    return Gson().fromJson(call.execute().body!!.string(), Media::class.java).uuid
}

/** A game on a fresh photo; a photo ("media") game's author answers [association]. */
fun game(author: User, header: String = "sunset", tag: String = "#fun", type: String = "media", players: Int = 4,
         association: String = header): Game =
    api.newGame(author.uuid, author.token!!, type, association, media(author), tag, header, players).execute().body()!!

fun answer(u: User, g: Game, text: String = "said ${u.nickname}") = api.sendAssociation(u.uuid, u.token!!, g.uuid, text).execute()

fun vote(u: User, g: Game, answer: String) = api.vote(u.uuid, u.token!!, g.uuid, answer).execute()

/** The uuid of [u]'s answer in [g]. */
fun answerOf(g: Game, u: User): String = fetch(g, u).answers!!.first { it.isMy }.uuid

/** A one-player game that [player] wins: player +10 coins and a win, author +5 coins. */
fun finishedGame(author: User, player: User) = game(author, players = 1).also {
    // With players = 1 this one answer fills the game.
    answer(player, it)
    // The vote goes to the answer the author gave when creating the game.
    vote(player, it, answerOf(it, author))
}

/** As NavigationUtils.openGame: the game is cached, then GameActivity gets its uuid (the previous one is closed). */
fun AppTest.openGame(g: Game): GameActivity {
    // Only the newest GameActivity is closed; it stays in opened, which closeScreens tolerates.
    opened.lastOrNull { it.get() is GameActivity }?.pause()?.stop()?.destroy()
    // The cache must hold the game before the screen looks up its uuid.
    GamesManager.storeGame(g)
    waitFor(0)
    return launch(GameActivity::class.java, Intent(app, GameActivity::class.java).putId(g.uuid))
}

/** Reloads the game as a "game" push message does. */
fun pushed(g: Game) = GamesManager.getById(g.uuid).reload()

/** Runs the sign-in SDKs' init providers, as Android does when the app starts. */
fun initSdks() {
    // Creating each provider runs its onCreate, which initialises that SDK.
    Robolectric.setupContentProvider(FacebookInitProvider::class.java, "app.zentevan.livme.FacebookInitProvider")
    Robolectric.setupContentProvider(VKInitProvider::class.java, "app.zentevan.livme.VKInitProvider")
}

/** Waits for the stand-in until [done] holds, then asserts it. */
fun AppTest.await(done: () -> Boolean) {
    waitFor(done = done)
    // Checked again after waiting, so a timeout fails here instead of passing silently.
    assertTrue(done())
}

/** Waits for the stand-in until [actual] gives [expected], then asserts it. */
fun <T> AppTest.await(expected: T, actual: () -> T) {
    waitFor { actual() == expected }
    // Compares once more after waiting, so a timeout reports the last actual value.
    assertEquals(expected, actual())
}

/** Lets time pass on the main looper (e.g. past a throttled button's or text watcher's pause). */
fun later(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun Activity.view(id: Int): View = findViewById(id)

fun View.view(id: Int): View = findViewById(id)

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idling runs what the click posted, so its effect is visible on return.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A click once the view's throttle (500 ms) has passed. */
fun Activity.tap(id: Int) {
    // later() moves the clock 1000 ms, past the 500 ms throttle.
    later()
    window.decorView.click(id)
}

/**
 * setText fires the text watchers; a ThrottledTextWatcher still needs later() before its callback
 * runs.
 */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Whether some TextView shown within this view (e.g. a Snackbar's) reads [text]. */
fun View.shows(text: String): Boolean = when (this) {
    is TextView -> this.text.toString() == text && isShown
    is ViewGroup -> (0 until childCount).any { getChildAt(it).shows(text) }
    else -> false
}

fun Activity.shows(text: String) = window.decorView.shows(text)

/** The text of the newest Snackbar on the screen, or null. */
fun Activity.snack(): String? {
    // Children are searched last to first, so the Snackbar added last is found first.
    fun find(v: View): TextView? = if (v.id == com.google.android.material.R.id.snackbar_text) v as TextView
    else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    return find(window.decorView)?.text?.toString()
}

/** The row of the list that shows [text]. */
fun RecyclerView.rowWith(text: String): View = (0 until childCount).map { getChildAt(it) }.first { it.shows(text) }

/** The view of page [i] of a pager of Utils.FragmentsAdapter. */
fun View.page(pager: Int, i: Int): View = (findViewById<ViewPager>(pager).adapter as Utils.FragmentsAdapter).getItem(i).requireView()

/** The items of a paged list. */
fun ids(rv: View) = ((rv as RecyclerView).adapter as PagedListAdapter<*, *>).currentList?.toList()

/** Lays the list out large enough for every row, and returns the rows. */
fun rows(rv: View): List<View> {
    // 30000 px of height lays out every row; findViewHolderForAdapterPosition gives null for a row
    // not laid out, and the !! would then throw.
    rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(30000, EXACTLY))
    rv.layout(0, 0, 1080, 30000)
    return (0 until (rv as RecyclerView).adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}
