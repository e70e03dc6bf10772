/*
 * Launches the app's screens from a BasicActivity and passes games, users and ids as intent
 * extras. Each screen route goes through open(). If the route needs sign-in and no user is signed
 * in, open() sends them to the auth screen instead; otherwise it starts the screen for a result
 * when a request code is given. The request codes let the calling activity tell results apart.
 * Share and support open system choosers and silently drop any failure, and onThrottledClick stops
 * a view from firing twice within a short window.
 */
package app.zentevan.livme

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View

import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.ui.AuthActivity
import app.zentevan.livme.ui.BasicActivity
import app.zentevan.livme.ui.CreateGameActivty
import app.zentevan.livme.ui.InviteFriendsActivity
import app.zentevan.livme.ui.NotificationsActivity
import app.zentevan.livme.ui.ProfileActivity
import app.zentevan.livme.ui.RatingActivity
import app.zentevan.livme.ui.WebActivity
import app.zentevan.livme.ui.game.GameActivity
import app.zentevan.livme.ui.game.LikesListActivity
import app.zentevan.livme.ui.game.PlayersListActivity

import com.github.dhaval2404.imagepicker.ImagePicker

import java.io.Serializable

object NavigationUtils {

    /**
     * Request codes reported back to the calling activity's result callback; each value here is
     * distinct.
     */
    val GAME_CODE = 32
    val USER_CODE = 33
    val AUTH_CODE = 111
    val NOTIFICATIONS_CODE = 124
    val MAIN_CODE = 122
    val CAMERA_CODE = 101

    /**
     * The context is cast to BasicActivity, so any other kind of context throws. With auth set and
     * no signed-in user, the intent is dropped and the auth screen opens instead. Otherwise a
     * non-null code starts the screen for a result and a null code starts it plainly.
     */
    fun open(context: Context, intent: Intent, code: Int? = null, auth: Boolean = false) {
        if (auth && !AuthManager.isAuth()) openAuth(context)
        else code?.let { (context as BasicActivity).startActivityForResult(intent, it) }
            ?: run { (context as BasicActivity).startActivity(intent) }
    }

    fun openMain(context: Context, file: String? = null) {
        open(
            context,
            Intent(context, CreateGameActivty::class.java)
                .putExtra("file", file),
            MAIN_CODE,
            true
        )
    }

    fun openCamera(context: Context) {
        // Camera capture checks sign-in itself rather than through open(). The picked image is
        // cropped square, capped at 1080 by 1080 and returned under CAMERA_CODE.
        if (AuthManager.isAuth()) {
            ImagePicker.with(context as BasicActivity)
                .cameraOnly()
                .cropSquare()
                .compress(2048)
                .maxResultSize(1080, 1080)
                .start(CAMERA_CODE)
        } else openAuth(context)
    }

    fun openNotifications(context: Context) {
        open(context, Intent(context, NotificationsActivity::class.java), NOTIFICATIONS_CODE, true)
    }

    fun openAuth(context: Context) {
        // Auth must stay false here: with true, an unauthenticated user would make open() call
        // openAuth again without end.
        open(context, Intent(context, AuthActivity::class.java), AUTH_CODE, false)
    }

    fun openGame(context: Context, game: Game) {
        // Only the uuid goes into the intent, so the game is stored when GamesManager holds no
        // value for it; an existing entry is kept as is.
        if (GamesManager.getById(game.uuid).value == null)
            GamesManager.storeGame(game)
        open(
            context,
            Intent(context, GameActivity::class.java)
                .putId(game.uuid),
            GAME_CODE,
            true
        )
    }

    fun openUser(context: Context, user: User) {
        open(
            context,
            Intent(context, ProfileActivity::class.java)
                .putObj(user),
            USER_CODE,
            true
        )
    }

    fun openGameLikes(context: Context, game: Game) {
        // A null code means no result comes back to the caller.
        open(
            context,
            Intent(context, LikesListActivity::class.java)
                .putObj(game),
            null,
            true
        )
    }

    fun openGamePlayers(context: Context, game: Game) {
        open(
            context,
            Intent(context, PlayersListActivity::class.java)
                .putObj(game),
            null,
            true
        )
    }

    /**
     * notifyPlayers travels as the "flag" extra next to the serialized game.
     */
    fun openInvite(context: Context, game: Game, notifyPlayers: Boolean = false) {
        open(
            context,
            Intent(context, InviteFriendsActivity::class.java)
                .putObj(game)
                .putExtra("flag", notifyPlayers),
            null,
            true
        )
    }

    fun goWeb(context: Context, url: String) {
        open(
            context,
            Intent(context, WebActivity::class.java)
                .putExtra("url", url),
            null,
            false
        )
    }

    fun shareGame(context: Context, game: Game) {

        // Any failure, such as no app able to handle the send, is caught and ignored without
        // notice.
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)

            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                game.share_link
            )

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ttl_share)))

        } catch (e: Exception) {
        }
    }

    fun support(context: Context) {
        try {
            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("mailto:support@mail.example")
                )
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subj_support))
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.subj_desc))
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.ttl_support)))

        } catch (e: Exception) {
        }
    }

    fun openRating(context: Context) {
        open(
            context,
            Intent(context, RatingActivity::class.java),
            null,
            true
        )
    }
}

fun Intent.putId(uuid: String): Intent {
    putExtra("uuid", uuid)
    return this
}

fun Intent.putObj(obj: Serializable): Intent {
    putExtra("obj", obj)
    return this
}

// Ignores further clicks for [time] ms after a handled click.
fun View.onThrottledClick(time: Long = 500, click: (Context) -> Unit) {
    // Handler() binds to the calling thread's looper. The handler and the flag belong to this view
    // and are shared by every click on it.
    val handler = Handler()
    var clicked = false

    setOnClickListener {
        if (!clicked) {
            click(context)
            // The flag is set only after click returns, so a click that throws leaves the view
            // unblocked.
            clicked = true

            // With time 500, clicks at 0 and 300 ms run the action once; a click at 600 ms runs it
            // again.
            handler.postDelayed({
                try {
                    clicked = false
                } catch (e: Exception) {
                }

            }, time)
        }
    }
}
