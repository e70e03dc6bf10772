/*
 * Builds one shared Retrofit client for the livme backend and declares every HTTP endpoint the app
 * calls. Rest.instance() lazily creates the RestApi proxy on first use, on top of an OkHttp client
 * whose LocaleInterceptor tags each request with a lang header. Callers take Call objects from
 * RestApi and enqueue them with a BaseCallback subclass, which sorts replies into success, a 403
 * signal and error messages. Most endpoints that need a login take the user uuid and token as
 * query parameters or form fields on each call rather than in a header.
 */
package app.zentevan.livme

import android.view.View
import app.zentevan.livme.data.AuthManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

object Rest {

    /**
     * Null until the first instance() call; after that the same proxy is returned on every later
     * call.
     */
    private var service: RestApi? = null
    /**
     * Root URL for all endpoints, read from the livme.backend system property with a built-in
     * fallback host. User builds avatar URLs from the same property and default, so the two must
     * change together.
     */
    private val BASE_URL = System.getProperty("livme.backend", "https://backend.example:443")


    /**
     * Returns the shared RestApi. The OkHttp builder is assembled on every call, but it becomes a
     * client only while service is still null, so timeout or interceptor changes take effect only
     * for the first call in the process.
     */
    fun instance(): RestApi {

        val context = SSLContext.getInstance("SSL")
        context.init(null, arrayOf<TrustManager>(), SecureRandom())
        val sslSocketFactory = context.socketFactory
        val okhttp = OkHttpClient.Builder().apply {
            // Connect, read and write may each take up to a minute, while callTimeout caps the
            // whole call, including redirects and retries, at five minutes.
            connectTimeout(1, TimeUnit.MINUTES)
            readTimeout(1, TimeUnit.MINUTES)
            writeTimeout(1, TimeUnit.MINUTES)
            callTimeout(5, TimeUnit.MINUTES)
            val logging = HttpLoggingInterceptor().apply {
                // At level NONE the interceptor logs nothing; raising it would print request and
                // response lines.
                level = HttpLoggingInterceptor.Level.NONE
            }
            // Added before logging, so a raised logging level would show the lang header in the
            // logged request.
            addInterceptor(LocaleInterceptor)
            addInterceptor(logging)
        }

        if (service == null) {
            val gson = GsonBuilder().create()
            service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okhttp.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(RestApi::class.java)
        }

        return service!!
    }

    /**
     * Application interceptor that picks the lang header from the device's default locale at
     * request time, so a locale change applies to the next request without rebuilding the client.
     */
    object LocaleInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            // Read per request; for example a Georgian locale (language ka) sends lang: ru, and a
            // German one (de) sends lang: en.
            val selected = Locale.getDefault()
            // Russian for these locales, English for everything else
            val lang = when(selected.language.toLowerCase()) {
                "hy", "ka", "ru", "tg", "az" -> "ru"
                else -> "en"
            }
            // addHeader appends rather than replaces, so a request that already carried a lang
            // header would go out with two.
            request = request.newBuilder()
                .addHeader("lang", lang)
                .build()
            return chain.proceed(request)
        }
    }

    interface RestApi {

        @FormUrlEncoded
        @POST("livme/user/token/")
        fun auth(
            @Field("email") username: String,
            @Field("pswd") pwd: String
        ): Call<User>

        @FormUrlEncoded
        @POST("livme/user/")
        fun register(
            @Field("nickname") nick: String,
            @Field("email") email: String,
            @Field("pswd") pwd: String,
            @Field("phone") sn_phone: String
        ): Call<User>

        @FormUrlEncoded
        @POST("livme/user_from_sn/")
        fun socialRegister(
            @Field("sn_name") socialName: String,
            @Field("sn_id") socialId: String,
            @Field("sn_token") socialToken: String,
            @FieldMap params: Map<String, String?>
        ): Call<User>

        @GET("livme/user/")
        fun getMe(
            @Query("uuid") uuid: String,
            @Query("user_uuid") user_uuid: String,
            @Query("token") token: String
        ): Call<User>

        /**
         * Same endpoint and the same three query parameters as getMe; only the argument order
         * differs.
         */
        @GET("livme/user/")
        fun getUserById(
            @Query("uuid") me: String,
            @Query("token") token: String,
            @Query("user_uuid") user: String
        ): Call<User>

        /**
         * Void body, so callers only learn whether the server answered with a success code.
         */
        @GET("livme/user/pswd_reminder/")
        fun restore(
            @Query("email") email: String
        ): Call<Void>

        /**
         * Same non-null rule for params as socialRegister.
         */
        @FormUrlEncoded
        @PATCH("livme/user/")
        fun updateMe(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @FieldMap params: Map<String, String?>
        ): Call<User>

        @GET("livme/avatars/")
        fun listAvatars(): Call<List<AvatarOption>>

        @FormUrlEncoded
        @PATCH("livme/user/avatar/")
        fun setGameAvatar(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("avatar_uuid") avatarId: String
        ): Call<Any>

        /**
         * Shares one PATCH endpoint with setGameAvatar and differs only in sending media_uuid
         * instead of avatar_uuid.
         */
        @FormUrlEncoded
        @PATCH("livme/user/avatar/")
        fun setUserAvatar(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("media_uuid") mediaId: String
        ): Call<Any>

        @GET("livme/users/")
        fun listUsers(
            @Query("user_uuid") userUuid: String,
            @Query("token") token: String,
            @Query("page") page: Int
        ): Call<List<User>>

        @GET("livme/user/friends/")
        fun listFriends(
            @Query("user_uuid") userUuid: String,
            @Query("token") token: String
        ): Call<List<User>>


        @FormUrlEncoded
        @POST("livme/user/friend/")
        fun makeFriend(
            @Field("user_uuid") userUuid: String,
            @Field("token") token: String,
            @Field("friend_uuid") friendId: String
        ): Call<Any>


        @DELETE("livme/user/friend/")
        fun unfriend(
            @Query("user_uuid") userUuid: String,
            @Query("token") token: String,
            @Query("friend_uuid") friendId: String
        ): Call<Any>

        @GET("livme/notices/")
        fun listNotifications(
            @Query("user_uuid") userId: String,
            @Query("token") token: String
        ): Call<List<Notification>>

        /**
         * The JSONArray goes out through its toString(), so the uuids field carries JSON text such
         * as ["a","b"], form-encoded.
         */
        @FormUrlEncoded
        @PATCH("livme/notices/")
        fun markRead(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("uuids") uuid: JSONArray
        ): Call<Any>


        /**
         * Null arguments are dropped from the query string, so listGames(null, null, null, filter,
         * null) sends only status_games. The filter is rendered with its toString().
         */
        @GET("livme/maingames/")
        fun listGames(
            @Query("user_uuid") userId: String?,
            @Query("token") token: String?,
            @Query("page") page: Int?,
            @Query("status_games") type: GameFilter,
            @Query("another_user_uuid") another_user: String?,
            @Query("tag") tag: String? = null
        ): Call<List<Game>>

        @GET("livme/maingame/")
        fun getGame(
            @Query("user_uuid") userId: String?,
            @Query("token") token: String?,
            @Query("uuid") uuid: String
        ): Call<Game>

        @DELETE("livme/maingame/")
        fun deleteGame(
            @Query("user_uuid") userId: String,
            @Query("token") token: String,
            @Query("uuid") uuid: String
        ): Call<Any>

        @GET("livme/user_on_game_field/")
        fun getMapInfo(
            @Query("user_uuid") userId: String,
            @Query("token") token: String
        ): Call<MapInfo>

        @FormUrlEncoded
        @POST("livme/maingame/")
        fun newGame(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("game_type") type: String,
            @Field("author_association") association: String,
            @Field("author_media_uuid") media: String,
            @Field("tag") tag: String,
            @Field("header") header: String,
            @Field("count_players") count: Int
        ): Call<Game>


        @FormUrlEncoded
        @POST("livme/maingame/like/")
        fun like(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String
        ): Call<Any>

        /**
         * users_uuids is a single string; joining several uuids into it is left to the caller.
         */
        @FormUrlEncoded
        @POST("livme/maingame/invite/")
        fun invite(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String,
            @Field("users_uuids") users: String
        ): Call<Any>

        @DELETE("livme/maingame/like/")
        fun unlike(
            @Query("user_uuid") userId: String,
            @Query("token") token: String,
            @Query("maingame_uuid") uuid: String
        ): Call<Any>

        @FormUrlEncoded
        @POST("livme/maingame/association/")
        fun sendAssociation(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String,
            @Field("text") text: String
        ): Call<Any>

        @FormUrlEncoded
        @POST("livme/maingame/media/")
        fun sendImageAssociation(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String,
            @Field("media_uuid") media: String
        ): Call<Any>

        @FormUrlEncoded
        @POST("livme/maingame/voting/")
        fun vote(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String,
            @Field("answer_uuid") association: String
        ): Call<Any>

        /**
         * A null association leaves answer_uuid out of the form entirely, and the reply is parsed
         * as Guessed rather than into Any.
         */
        @FormUrlEncoded
        @POST("livme/maingame/guessvoting/")
        fun guestVote(
            @Field("user_uuid") userId: String,
            @Field("token") token: String,
            @Field("maingame_uuid") uuid: String,
            @Field("answer_uuid") association: String?
        ): Call<Guessed>
    }

    /**
     * Routes Retrofit results into onSuccess or onError, which subclasses override. The optional
     * view is used only by the default onError to show a Snackbar.
     */
    open class BaseCallback<T>(val view: View? = null): Callback<T> {
        /**
         * Network failures, timeouts and body conversion errors land here; only the exception
         * message, which may be null, reaches onError.
         */
        override fun onFailure(call: Call<T>, t: Throwable) {
            onError(t.message)
        }

        override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
            // Any 2xx code. The body can be null, for example with Call<Void> or an empty reply,
            // so onSuccess must accept null.
            if (response.isSuccessful) onSuccess(response.body())
            else {
                // A 403 goes only to AuthManager.unauthLive and onError is skipped. Since onUnauth
                // is private, subclasses cannot change this path.
                if (response.code() == 403) {
                    onUnauth()
                } else {
                    // string() reads and consumes the raw error body, so it can be read once;
                    // other codes such as 401 or 500 end up here.
                    onError(response.errorBody()?.string())
                }
            }
        }

        private fun onUnauth() {
            AuthManager.unauthLive.call()
        }

        open fun onSuccess(data: T?) {
        }

        open fun onError(error: String?) {
            // Without a view the error is dropped, and a null message shows an empty Snackbar.
            view?.let { Snackbar.make(it, error ?: "", Snackbar.LENGTH_SHORT).show() }
        }

    }
}
