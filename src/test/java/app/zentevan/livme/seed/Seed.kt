package app.zentevan.livme.seed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.*
import app.zentevan.livme.data.*
import com.google.gson.Gson
import okhttp3.*
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.io.File
import java.time.Duration
import java.util.UUID

// Data made through the stand-in as other users would (synchronous calls), and screen look-ups.

private val api get() = Rest.instance()

fun uid() = UUID.randomUUID().toString().take(8)

fun photo(): File = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2)) }

fun user(): User = uid().let { api.register("u$it", "u$it@mail.example", "secret1", "+1$it").execute().body()!! }

fun signIn(ctx: Context, u: User) = AuthManager.store(ctx, u).also { UserManager.store(u) }

fun game(u: User, header: String, tag: String, type: String = "media", count: Int = 4): Game {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("media", "p.jpeg", photo().asRequestBody())
        .addFormDataPart("user_uuid", u.uuid).addFormDataPart("token", u.token!!).build()
    val req = Request.Builder().url(System.getProperty("livme.backend") + "/livme/media/").post(body).build()
    val media = Gson().fromJson(OkHttpClient().newCall(req).execute().body!!.string(), Media::class.java).uuid
    return api.newGame(u.uuid, u.token!!, type, header, media, tag, header, count).execute().body()!!
}

fun answer(u: User, g: Game) = api.sendAssociation(u.uuid, u.token!!, g.uuid, "said ${u.nickname}").execute()

/** The game as the stand-in keeps it, seen by a guest. */
fun fresh(g: Game): Game = api.getGame(null, null, g.uuid).execute().body()!!

fun AppTest.sure(done: () -> Boolean) = waitFor(done = done).also { assertTrue(done()) }

fun <T> AppTest.sure(expected: T, actual: () -> T) = waitFor { actual() == expected }.also { assertEquals(expected, actual()) }

/** Lets a second pass on the main looper (e.g. past a throttled button's or text watcher's pause). */
fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

private val opened = ArrayList<Activity>()

/** Launches like AppTest.launch, and keeps the screen for [closeAll]. */
fun <T : Activity> AppTest.open(cls: Class<T>, intent: Intent? = null): T = launch(cls, intent).also { opened += it }

/** Destroys the screens opened: none outlives its test (a later night-mode switch would recreate it). */
fun closeAll() = opened.onEach {
    ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(it)
    it.windowManager.removeViewImmediate(it.window.decorView)
}.clear()

/** The view of page [i] of a pager of Utils.FragmentsAdapter. */
fun View.page(pager: Int, i: Int): View = (findViewById<ViewPager>(pager).adapter as Utils.FragmentsAdapter).getItem(i).requireView()

fun ids(rv: View) = ((rv as RecyclerView).adapter as PagedListAdapter<*, *>).currentList?.toList()

/** Lays the list out large enough for every row, and returns the rows. */
fun rows(rv: View): List<View> {
    rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(30000, EXACTLY))
    rv.layout(0, 0, 1080, 30000)
    return (0 until (rv as RecyclerView).adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun View.view(id: Int): View = findViewById(id)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Whether some TextView on the screen (e.g. a Snackbar's) shows [text]. */
fun Activity.shows(text: String): Boolean {
    fun find(v: View): Boolean = (v as? TextView)?.text?.toString() == text || (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
    return find(window.decorView)
}
