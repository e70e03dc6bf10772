/*
 * Lets the user edit nickname, name, surname, phone and avatar, and saves them in chained steps.
 * Picking an avatar keeps a local file path; pressing done uploads that file, sets the returned
 * media id as the avatar, and only then sends the text fields, closing the activity once they
 * save. The inProgress flag ignores repeat taps until a step fails or the field update returns.
 */
package app.zentevan.livme.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.Utils
import app.zentevan.livme.data.ImagesManager
import app.zentevan.livme.data.UserManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.snackbar.Snackbar

class EditProfileActivity : AppCompatActivity() {

    /**
     * Local path of a newly picked image; while null, saving skips the upload and goes straight to
     * the text fields.
     */
    private var newAvatar: String? = null
    /**
     * Set at the start of a save and cleared by each failure branch and by the field update
     * callback.
     */
    private var inProgress = false
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<ImageView>(R.id.ivUserAvatar).setOnClickListener {
            selectAvatar()
        }

        UserManager.currentUserLive.observe(this,
            object : Observer<User?> {
                override fun onChanged(user: User?) {
                    bindUser(user)
                }
            })

        bindUser(UserManager.currentUserLive.value)

        findViewById<ImageView>(R.id.btnDone).setOnClickListener {
            saveUser()
        }

    }

    private fun saveUser() {
        if (inProgress) return
        inProgress = true
        if (newAvatar != null) {
            Utils.hideKeyboardFrom(currentFocus)
            // Indefinite, so it stays up for the whole upload and is dismissed in onMediaUploaded.
            snackbar = Snackbar.make(
                findViewById(R.id.ivUserAvatar),
                getString(R.string.tst_loading_iamge),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar?.show()
            // onMediaUploaded treats a null id as a failed upload.
            ImagesManager.uploadMedia(newAvatar!!) {
                onMediaUploaded(it)
            }
        } else {
            saveFields()
        }
    }

    /**
     * Sends all four fields in one update; on failure the error text, or an empty message, is
     * shown and done can be pressed again.
     */
    private fun saveFields() {
        val nick = findViewById<EditText>(R.id.etNick).text?.toString()
        val name = findViewById<EditText>(R.id.etName).text?.toString()
        val surname = findViewById<EditText>(R.id.etSurname).text?.toString()
        val phone = findViewById<EditText>(R.id.etPhone).text?.toString()
        UserManager.updateNames(nick, name, surname, phone) { success, errorMessage ->
            inProgress = false
            if (success) {
                finish()
            } else {
                Snackbar.make(
                    findViewById(R.id.ivUserAvatar),
                    errorMessage ?: "",
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun onMediaUploaded(mediaId: String?) {
        snackbar?.dismiss()
        if (mediaId == null) {
            inProgress = false
            Snackbar.make(
                findViewById(R.id.ivUserAvatar),
                getString(R.string.tst_error_image),
                Snackbar.LENGTH_LONG
            ).show()
        } else {
            // Names are saved only after the avatar update succeeds, so a failed avatar update
            // leaves them unsaved too.
            UserManager.updateAvatar(mediaId) { success, errorMessage ->
                if (success) {
                    saveFields()
                } else {
                    inProgress = false
                    Snackbar.make(
                        findViewById(R.id.ivUserAvatar),
                        errorMessage ?: "",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun bindUser(user: User?) {
        // Runs on every user change, so stored values replace anything typed but not yet saved.
        findViewById<EditText>(R.id.etSurname).apply {
            setText(user?.surname ?: "")
            // Puts the cursor at the end of the filled text.
            setSelection(text.toString().length)
        }
        findViewById<EditText>(R.id.etPhone).apply {
            setText(user?.userPhone ?: "")
            setSelection(text.toString().length)
        }
        findViewById<EditText>(R.id.etName).apply {
            setText(user?.name ?: "")
            setSelection(text.toString().length)
        }
        findViewById<EditText>(R.id.etNick).apply {
            setText(user?.nickname ?: "")
            setSelection(text.toString().length)
        }
        // Shows the placeholder while loading and when the avatar is missing or fails to load.
        Glide.with(findViewById<ImageView>(R.id.ivUserAvatar))
            .load(user?.avatar())
            .placeholder(R.drawable.avatar_placeholder)
            .error(R.drawable.avatar_placeholder)
            .transform(CircleCrop())
            .into(findViewById(R.id.ivUserAvatar))
    }

    private fun selectAvatar() {
        // The picker crops to a square and caps the image size before handing the result to
        // onActivityResult.
        ImagePicker.with(this)
            .cropSquare()
            .compress(2048)
            .maxResultSize(1080, 1080)
            .start()
    }

    /**
     * Handles the picker result for any request code: OK keeps the file path and previews it as a
     * circle, an error shows the picker's message, anything else counts as cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            newAvatar = ImagePicker.getFilePath(data)
            Glide.with(findViewById<ImageView>(R.id.ivUserAvatar))
                .load(newAvatar)
                .transform(CircleCrop())
                .into(findViewById(R.id.ivUserAvatar))
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }
}
