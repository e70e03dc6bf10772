package app.zentevan.livme.ui

import android.content.Context
import app.zentevan.livme.Game
import app.zentevan.livme.Rest
import app.zentevan.livme.User
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.UserManager
import com.google.gson.Gson
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID

/** Fresh users and games made at the stand-in through the app's own API (synchronously). */
object StandInSeeds {
    fun user(): User {
        val id = UUID.randomUUID().toString().take(8)
        return Rest.instance().register("nick$id", "$id@mail.example", "secret1", "+7900$id").execute().body()!!
    }

    fun signIn(context: Context, u: User) {
        AuthManager.store(context, u)
        UserManager.store(u)
    }

    fun game(author: User): Game {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("media", "a.jpeg", byteArrayOf(1, 2, 3).toRequestBody())
            .addFormDataPart("type_media", "jpeg")
            .addFormDataPart("user_uuid", author.uuid).addFormDataPart("token", author.token!!).build()
        val req = Request.Builder().url(System.getProperty("livme.backend") + "/livme/media/").post(body).build()
        val media = OkHttpClient().newCall(req).execute().use {
            Gson().fromJson(it.body!!.string(), Map::class.java)["uuid"] as String
        }
        return Rest.instance().newGame(author.uuid, author.token!!, "assoc", "", media, "#fun", "Cats at noon", 4)
            .execute().body()!!
    }
}
