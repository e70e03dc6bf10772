/*
 * Tests the profile-editing screen in three steps: a nickname already taken, a photo that cannot
 * be uploaded, then a save that succeeds. After each step it reads the server copy of the user,
 * and at the end it relaunches the screen. The helpers below only read, type and pick through the
 * four input fields in one fixed order. The failures come first, so that the empty name and avatar
 * prove nothing was saved before the good save.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.await
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.fetch
import app.zentevan.livme.photo
import app.zentevan.livme.shows
import app.zentevan.livme.signIn
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EditProfileTest : AppTest() {

    /**
     * shown() reads and type() writes the fields in this order, so every expected list below is
     * nickname, name, surname, phone.
     */
    private val fields = listOf(R.id.etNick, R.id.etName, R.id.etSurname, R.id.etPhone)

    private fun EditProfileActivity.shown() = fields.map { text(it) }

    /**
     * zip stops at the shorter list, so passing fewer than four values leaves the later fields as
     * they were.
     */
    private fun EditProfileActivity.type(vararg values: String) =
        fields.zip(values).forEach { (id, s) -> findViewById<EditText>(id).setText(s) }

    /** Taps the avatar and hands back the picker's file, as the OS would. */
    private fun EditProfileActivity.pick(path: String) {
        click(R.id.ivUserAvatar)
        // The result is delivered against the request the avatar tap started, so the screen
        // receives it as that picker's answer.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("imagepicker.file_path", path))
    }

    @Test
    fun namesAndANewPhotoAreSavedAndShownAgain() {
        val other = user("ed")
        // This user has only a phone, so the screen opens with empty name and surname.
        val me = user("ed", phone = "5551")
        signIn(me)
        var edit = launch(EditProfileActivity::class.java)
        assertEquals(listOf(me.nickname, "", "", "5551"), edit.shown())

        // a nickname someone has: the server's message, nothing saved
        edit.type(other.nickname, "Ann", "Lee", "5552")
        edit.click(R.id.btnDone)
        await { edit.shows("User with this Nickname already exists.") }
        // The screen stays open on a rejected save.
        assertFalse(edit.isFinishing)
        // The name is still null on the server, so none of the typed values were stored, not just
        // the nickname.
        assertEquals(null, fetch(me).name)

        // a photo that can not be uploaded: its message, nothing saved
        edit.pick("/no/such/photo.jpg")
        edit.click(R.id.btnDone)
        await { edit.shows(edit.getString(R.string.tst_error_image)) }
        assertEquals("", fetch(me).avatar_photo)

        // Appending "n" gives a nickname no one holds, so this save can pass.
        edit.pick(photo().path)
        edit.type(me.nickname + "n", "Ann", "Lee", "5552")
        edit.click(R.id.btnDone)
        await { edit.isFinishing }
        val saved = fetch(me)
        assertEquals(listOf(me.nickname + "n", "Ann", "Lee", "5552"), listOf(saved.nickname, saved.name, saved.surname, saved.userPhone))
        assertNotEquals("", saved.avatar_photo)

        // Waiting until the signed-in user in UserManager carries the new name ties the relaunch
        // check to the saved profile rather than to timing.
        await("Ann") { UserManager.currentUserLive.value?.name }
        edit = launch(EditProfileActivity::class.java)
        assertEquals(listOf(me.nickname + "n", "Ann", "Lee", "5552"), edit.shown())
    }
}
