package app.zentevan.livme.ui.game

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.*
import app.zentevan.livme.data.*
import com.google.gson.Gson
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/** Seeds users and games in the stand-in as other devices would, and opens games the way openGame does. */
abstract class GameAppTest : AppTest() {

    val api: Rest.RestApi get() = Rest.instance()
    private var shown: ActivityController<GameActivity>? = null

    fun user(nick: String): User {
        val id = UUID.randomUUID().toString().take(8)
        return api.register("$nick$id", "$nick$id@mail.test", "secret1", "").execute().body()!!
    }

    fun signIn(u: User) {
        AuthManager.store(app, u)
        UserManager.store(u)
        waitFor(0)
    }

    fun media(u: User): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("media", "a.jpeg", byteArrayOf(1, 2, 3).toRequestBody())
            .addFormDataPart("user_uuid", u.uuid).addFormDataPart("token", u.token!!).build()
        val call = OkHttpClient().newCall(Request.Builder().url("$base/livme/media/").post(body).build())
        return Gson().fromJson(call.execute().body!!.string(), Media::class.java).uuid
    }

    fun newGame(author: User, type: String, text: String, players: Int): Game =
        api.newGame(author.uuid, author.token!!, type, text, media(author), "#fun", text, players).execute().body()!!

    fun game(g: Game, viewer: User): Game = api.getGame(viewer.uuid, viewer.token, g.uuid).execute().body()!!

    fun answer(u: User, g: Game, text: String) = api.sendAssociation(u.uuid, u.token!!, g.uuid, text).execute()

    fun vote(u: User, g: Game, answer: String) = api.vote(u.uuid, u.token!!, g.uuid, answer).execute()

    fun answerOf(g: Game, u: User): String = game(g, u).answers!!.first { it.isMy }.uuid

    /** As NavigationUtils.openGame: the game is cached, then GameActivity gets its uuid (the previous one is closed). */
    fun open(g: Game): GameActivity {
        shown?.pause()?.stop()?.destroy()
        GamesManager.storeGame(g)
        waitFor(0)
        val i = Intent(app, GameActivity::class.java).putId(g.uuid)
        return Robolectric.buildActivity(GameActivity::class.java, i).setup().also { shown = it; opened.add(it) }.get()
    }

    /** Reloads the game as a "game" push message does. */
    fun pushed(g: Game) = GamesManager.getById(g.uuid).reload()

    fun Activity.view(id: Int): View = findViewById(id)

    fun View.shows(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text && isShown
        is ViewGroup -> (0 until childCount).any { getChildAt(it).shows(text) }
        else -> false
    }

    fun Activity.shows(text: String) = window.decorView.shows(text)

    fun RecyclerView.rowWith(text: String): View = (0 until childCount).map { getChildAt(it) }.first { it.shows(text) }
}
