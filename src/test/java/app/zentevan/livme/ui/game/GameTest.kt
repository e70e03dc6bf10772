/*
 * End-to-end tests of the game screen opened through openGame, for both game types: a photo
 * answered with texts, and a phrase answered with photos. Each test makes its users, game, answers
 * and votes through the API, signs one user in and follows that user through answering, voting and
 * the results, with pushed(g) after each change that another user makes. The last three tests
 * cover a non-player's guess, the author's controls, and how the screen handles outsiders, stale
 * data and server refusals.
 */
package app.zentevan.livme.ui.game

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AppTest
import app.zentevan.livme.Game
import app.zentevan.livme.R
import app.zentevan.livme.answer
import app.zentevan.livme.answerOf
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.api
import app.zentevan.livme.await
import app.zentevan.livme.fetch
import app.zentevan.livme.game
import app.zentevan.livme.later
import app.zentevan.livme.media
import app.zentevan.livme.openGame
import app.zentevan.livme.photo
import app.zentevan.livme.pushed
import app.zentevan.livme.rowWith
import app.zentevan.livme.shows
import app.zentevan.livme.signIn
import app.zentevan.livme.text
import app.zentevan.livme.ui.InviteFriendsActivity
import app.zentevan.livme.user
import app.zentevan.livme.view
import app.zentevan.livme.vote
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tall screen lets the voting lists lay out every row, which the childCount waits and the row
 * lookups need.
 */
@Config(qualifiers = "h1200dp")
class GameTest : AppTest() {

    /** The grid cell of the photo answer [uuid]. */
    private fun Activity.cell(uuid: String) = findViewById<RecyclerView>(R.id.rvVote).let { rv ->
        rv.findViewHolderForAdapterPosition((rv.adapter as GuessPhotoSecondFragment.PhotoVoteAdapter).data.indexOfFirst { it.uuid == uuid })!!.itemView
    }

    @Test
    fun photoGamePlayerAnswersWithTextVotesAndSeesCoinsAndWhoWroteWhat() {
        val author = user("a"); val me = user("p"); val other = user("q")
        val g = game(author, "sunset", players = 2)
        signIn(me)
        val act = openGame(fetch(g, me))
        await { act.findViewById<ImageView>(R.id.ivGame).drawable != null }
        val et = act.findViewById<EditText>(R.id.etAnswer)
        // Two letters are too short: the send button stays disabled, the click only shows the hint
        // and the server records no player.
        et.setText("ab")
        assertFalse(act.view(R.id.btnSend).isEnabled)
        act.click(R.id.btnSend)
        assertTrue(act.shows("Должен быть длиннее"))
        assertTrue(fetch(g, author).players!!.isEmpty())

        et.setText("sea breeze")
        act.click(R.id.btnSend)
        await("sea breeze") { act.text(R.id.myAnswer) }

        answer(other, g, "tree bark")
        pushed(g)
        val rv = act.findViewById<RecyclerView>(R.id.rvVoting)
        // Three rows: the author's answer and the answers of both players.
        await(3) { rv.childCount }
        rv.rowWith("sea breeze").performClick()  // one's own answer can not be picked
        act.click(R.id.btnVote)
        assertTrue(act.shows(act.getString(R.string.tst_select_answer)))
        // The refused pick sent no vote to the server.
        assertTrue(fetch(g, author).votes.isEmpty())
        later()
        rv.rowWith("sunset").performClick()
        act.click(R.id.btnVote)
        await("Waiting for 1 player") { act.text(R.id.lblNotVoted) }

        // The other player's vote completes the votes and ends the game: 10 coins for picking the
        // author's answer plus 1 × 5 for the one vote my answer drew make 15.
        vote(other, g, answerOf(g, me))
        pushed(g)
        await(act.getString(R.string.game_results)) { act.text(R.id.lblByPhoto) }
        assertEquals("15 coins", act.text(R.id.lblCount))
        assertEquals("(10 for the author's answer, 1 × 5 for the votes your answer drew)", act.text(R.id.lblCoins))
        // Who wrote each answer shows once the game is over.
        await { rv.rowWith("tree bark").shows(other.nickname) && rv.rowWith("sunset").shows(author.nickname) }

        (act.supportFragmentManager.fragments.first { it is GuessPhraseFragment } as GuessPhraseFragment).onShowKeyboard()
        // The screen is destroyed right after the keyboard call and 500 ms then pass, so any
        // scroll that the call left pending runs after the destroy and must not crash.
        opened.last().pause().stop().destroy() // left before the keyboard's scroll
        later(500)

        var sent: Boolean? = null
        // sendAssociation works from GamesManager alone, with no screen; the callback gets true
        // once the server takes the text.
        GamesManager.getById(game(author, "dawn").uuid).sendAssociation("morning dew") { ok, _ -> sent = ok }
        await(true) { sent }
    }

    @Test
    fun phraseGamePlayerAnswersWithPhotoThenVotesAmongPhotosAndSeesResults() {
        val author = user("a"); val me = user("p"); val other = user("q")
        val g = game(author, "cold morning", type = "assoc", players = 2)
        signIn(me)
        val act = openGame(fetch(g, me))
        act.click(R.id.btnSend)
        // Sending with no image picked only shows the hint.
        assertTrue(act.shows(act.getString(R.string.tst_select_image)))

        act.click(R.id.btnSelectImage)
        val picker = shadowOf(act).nextStartedActivityForResult.intent
        // The picker's result carries the chosen file under imagepicker.file_path, and with it the
        // send button is enabled.
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("imagepicker.file_path", photo().path))
        assertTrue(act.view(R.id.btnSend).isEnabled)
        act.click(R.id.btnSend)
        await { act.view(R.id.containerAlreadyAnswered).isShown }

        api.sendImageAssociation(other.uuid, other.token!!, g.uuid, media(other)).execute()
        pushed(g)
        // The second player's photo fills the game, which moves the screen to the photo voting
        // fragment.
        await { act.supportFragmentManager.fragments.any { it is GuessPhotoSecondFragment } }
        await(3) { act.findViewById<RecyclerView>(R.id.rvVote).childCount }
        // Waits for my photo to load before the clicks, so that its cell is laid out and bound.
        await { act.cell(answerOf(g, me)).findViewById<ImageView>(R.id.ivGame).drawable != null }
        act.cell(answerOf(g, me)).performClick()
        // One's own photo can not be picked, so the vote button stays disabled.
        assertFalse(act.view(R.id.btnVote).isEnabled)
        act.cell(answerOf(g, author)).performClick()
        act.click(R.id.btnVote)
        await("Waiting for 1 player") { act.text(R.id.lblNotVoted) }

        vote(other, g, answerOf(g, me))
        pushed(g)
        await(act.getString(R.string.game_results)) { act.text(R.id.lblByAssociation) }
        assertEquals("15 coins", act.text(R.id.lblCount))
        // won is the author's photo, which my vote picked; theirs is the other player's.
        val (won, theirs) = answerOf(g, author) to answerOf(g, other)
        // my vote, on the author's answer, is marked as a right pick
        await { act.cell(won).findViewById<View>(R.id.ivWinner).isShown && act.cell(theirs).shows(other.nickname) &&
            shadowOf(act.cell(won).findViewById<ImageView>(R.id.ivSelected).drawable).createdFromResId == R.drawable.image_option_sel }

        // an answer whose writer is not among the players opens nobody
        val vote = act.findViewById<RecyclerView>(R.id.rvVote).adapter as GuessPhotoSecondFragment.PhotoVoteAdapter
        // The list is updated with a game whose players hold only me, so the other player's answer
        // has no known writer.
        vote.update(fetch(g, me).let { it.copy(players = it.players!!.filter { p -> p.uuid == me.uuid }) }, true, false, true)
        await("") { act.cell(theirs).text(R.id.tvUserNick) }
        // Screens started by earlier steps are cleared, so nextStarted() sees only what this click
        // starts.
        shadowOf(act).clearNextStartedActivities()
        act.cell(theirs).findViewById<View>(R.id.userInfo).performClick()
        assertNull(act.nextStarted())

        // the screen's view is gone while the photo uploads: the answer is still sent, and the game reloaded with it
        val g2 = game(author, "warm night", type = "assoc")
        val left = openGame(fetch(g2, me))
        left.click(R.id.btnSelectImage)
        shadowOf(left).receiveResult(shadowOf(left).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("imagepicker.file_path", photo().path))
        left.view(R.id.btnSend).performClick()
        // Removing the fragment right after send leaves the upload with no view to return to.
        left.supportFragmentManager.run { beginTransaction().remove(fragments.first { it is GuessPhotoFirstFragment }).commitNow() }
        await { GamesManager.getById(g2.uuid).value!!.answers!!.any { it.isMy } }
    }

    @Test
    fun nonPlayerGuessesTheAuthorsAnswerOfAFinishedGameForCoins() {
        val author = user("a"); val p = user("p"); val me = user("g")
        val g = game(author, "sunset", players = 1)
        answer(p, g, "tree bark")
        vote(p, g, answerOf(g, author))
        signIn(me)
        val act = openGame(fetch(g, me))
        // A finished game opened by a non-player shows the played label and its two answers to
        // guess from.
        assertEquals(act.getString(R.string.lbl_game_played), act.text(R.id.lblByPhoto))
        val rv = act.findViewById<RecyclerView>(R.id.rvVoting)
        await(2) { rv.childCount }
        rv.rowWith("sunset").performClick()
        act.click(R.id.btnVote)
        await(act.getString(R.string.game_results)) { act.text(R.id.lblByPhoto) }
        // A right guess earns 3 coins.
        assertEquals("3 coins", act.text(R.id.lblCount))
        assertEquals("(3 for guessing the author's answer)", act.text(R.id.lblCoins))
        await { rv.rowWith("sunset").shows(author.nickname) }
    }

    @Test
    fun authorSeesStatusOpensListsInvitesSharesAndDeletesAGameNobodyJoined() {
        val author = user("a"); val fan = user("f")
        val g = game(author, "sunset", players = 2)
        api.like(fan.uuid, fan.token!!, g.uuid).execute()
        signIn(author)
        val act = openGame(fetch(g, author))
        // Nobody has answered, so the game is recruiting and lists no players and one like.
        assertEquals(act.getString(R.string.status_recruit), act.text(R.id.tvGameStatus))
        assertEquals("Players (0)", act.text(R.id.lblPlayers))
        assertEquals("Likes (1)", act.text(R.id.lblLikes))
        // Each list button starts its screen with the game passed under obj.
        for ((id, screen) in listOf(R.id.btnLikes to LikesListActivity::class, R.id.btnPlayers to PlayersListActivity::class,
                R.id.btnInvite to InviteFriendsActivity::class)) {
            act.click(id)
            val next = act.nextStarted()!!
            assertEquals(screen.java.name, next.component!!.className)
            assertEquals(g.uuid, (next.getSerializableExtra("obj") as Game).uuid)
        }
        act.click(R.id.btnSend)
        // For the author, btnSend shares: the started intent wraps the share intent under
        // Intent.EXTRA_INTENT, and its text is the game's share link.
        val share = act.nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(g.share_link, share.getStringExtra(Intent.EXTRA_TEXT))

        act.click(R.id.btnDeleteGame)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { act.isFinishing }
        // With no players the delete is allowed; after the confirmation the server no longer knows
        // the game.
        assertEquals(404, api.getGame(author.uuid, author.token, g.uuid).execute().code())
    }

    @Test
    fun routingClosesForOutsidersDuringVotingShowsServerRefusalAndGivesAuthorTheResults() {
        val author = user("a"); val p = user("p"); val outsider = user("o")
        // One player's photo fills this one-player game, so it is voting.
        val g = game(author, "cold morning", type = "assoc", players = 1)
        api.sendImageAssociation(p.uuid, p.token!!, g.uuid, media(p)).execute()
        signIn(outsider)
        // An outsider may not open a voting game: the screen finishes at once and shows the wait
        // toast.
        assertTrue(openGame(fetch(g, outsider)).isFinishing)
        assertEquals(app.getString(R.string.tst_wait), ShadowToast.getTextOfLatestToast())

        signIn(p)
        // Fetched before the vote sent from elsewhere, so the screen still offers a vote that the
        // server now refuses.
        val stale = fetch(g, p)
        vote(p, g, answerOf(g, author))  // from another device
        val act = openGame(stale)
        await(2) { act.findViewById<RecyclerView>(R.id.rvVote).childCount }
        act.cell(answerOf(g, author)).performClick()
        act.click(R.id.btnVote)
        await { act.shows("You can not vote in this game.") }
        // After the refusal the vote button is enabled again.
        assertTrue(act.view(R.id.btnVote).isEnabled)

        signIn(author)
        val own = openGame(fetch(g, author))
        assertEquals(own.getString(R.string.game_results), own.text(R.id.lblByAssociation))
        // The author's results screen hides lblWin.
        assertEquals(View.GONE, own.view(R.id.lblWin).visibility)
    }
}
