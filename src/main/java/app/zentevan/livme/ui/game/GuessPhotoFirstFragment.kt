/*
 * Lets the player answer a game round with a photo: a picked image file is previewed, uploaded
 * through ImagesManager, and the media id that comes back is sent with
 * gameManager.sendImageAssociation. The file path in selectedImage is the state everything shares:
 * bindGameBasics picks the preview from it, the stored answer or the placeholder, and
 * bindGameImage sets the delete and send buttons from it. The phase hooks showAnswer, showAnswered
 * and showVoting switch between the answer and already-answered containers. inProgress keeps a
 * second upload from starting until the first one fails.
 */
package app.zentevan.livme.ui.game

import android.app.Activity
import android.content.Intent
import android.view.View
import app.zentevan.livme.Association
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.ImagesManager
import app.zentevan.livme.data.UserManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_photo_answer.*

class GuessPhotoFirstFragment : BasicGameFragment() {

    private val layId = R.layout.fragment_photo_answer

    override fun getLayId(): Int {
        return layId
    }

    override fun setupInterface() {

    }

    // Path of the picked photo that has not been sent yet; null when nothing is picked, after
    // delete, or once the answer is accepted.
    private var selectedImage: String? = null

    override fun bindGameBasics() {
        super.bindGameBasics()
        val corners = Utils.dpToPx(context!!, 10).toInt()
        // A fresh pick takes priority over an answer already stored for this game (non-blank
        // user_answer_uuid). Only when neither exists is the header label shown over the
        // placeholder image.
        if (selectedImage != null || !game.user_answer_uuid.isNullOrBlank()) {
            if (selectedImage != null) {
                Glide.with(ivGame)
                    .load(selectedImage)
                    .transform(CenterCrop(), RoundedCorners(corners))
                    .into(ivGame)
            } else {
                Glide.with(ivGame)
                    .load(game.answer_image())
                    .transform(CenterCrop(), RoundedCorners(corners))
                    .into(ivGame)
            }
            lblGame.visibility = View.GONE
        } else {
            lblGame.visibility = View.VISIBLE
            lblGame.text = game.header

            Glide.with(ivGame)
                .load(game.placeholder())
                .transform(CenterCrop(), RoundedCorners(corners))
                .into(ivGame)
        }
        Glide.with(ivUserAvatar)
            .load(UserManager.currentUserLive.value?.avatar())
            .placeholder(R.drawable.avatar_placeholder)
            .error(R.drawable.avatar_placeholder)
            .transform(CircleCrop())
            .into(ivUserAvatar)

        lblAssociation.text = game.header


        // Runs last so the buttons match selectedImage after every rebind, whether it comes from a
        // pick or a delete.
        bindGameImage()
    }

    // Send is enabled and delete shown only while a picked file exists. With no pick, both are
    // turned off.
    fun bindGameImage(){
        if (selectedImage != null){
            btnDel.visibility = View.VISIBLE
            btnSend.isEnabled = true
        } else {
            btnSend.isEnabled = false
            btnDel.visibility = View.GONE
        }
    }

    override fun showAnswer() {
        super.showAnswer()
        containerAnswer.visibility = View.VISIBLE
        containerAlreadyAnswered.visibility = View.GONE

        btnSelectImage.setOnClickListener { onCamera() }
        // The null check repeats the disabled state as a guard, telling the user to pick an image
        // first.
        btnSend.setOnClickListener {
            if (selectedImage == null) {
                Snackbar.make(
                    btnSend,
                    getString(R.string.tst_select_image),
                    Snackbar.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            loadImage()
        }

        // Clearing the pick and rebinding returns the preview to the stored answer or the
        // placeholder; any exception from the rebind is swallowed.
        btnDel.setOnClickListener {
            selectedImage = null
            try {
                bindGameBasics()
            } catch (e: Exception) {

            }
        }
    }

    // Drops the pick, so send is disabled and delete hidden, before the already-answered container
    // replaces the answer form.
    override fun showAnswered() {
        selectedImage = null
        bindGameImage()
        containerAlreadyAnswered.visibility = View.VISIBLE
        containerAnswer.visibility = View.GONE
    }

    // Entering voting hands straight on to the next step; the cast requires the host activity to
    // be a GameActivity.
    override fun showVoting() {
        super.showVoting()
        (activity as GameActivity).nextStep()
    }

    private var inProgress = false
    private var snackbar: Snackbar? = null
    // Ignored while an upload or send is running, or when no image is picked. The indefinite
    // snackbar stays up until onMediaUploaded dismisses it.
    private fun loadImage() {
        if (inProgress) return
        if (selectedImage == null) return
        inProgress = true
        snackbar = Snackbar.make(
            btnSend,
            getString(R.string.tst_loading_image),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar?.show()
        ImagesManager.uploadMedia(selectedImage!!, ::onMediaUploaded)
    }

    // A null media id means the upload failed; inProgress is reset so the user can retry. A screen
    // left meanwhile has no view to tell, while an uploaded answer is still sent.
    private fun onMediaUploaded(mediaId: String?) {
        snackbar?.dismiss()

        if (mediaId == null) {
            inProgress = false
            if (view == null) return
            Snackbar.make(
                btnSend,
                getString(R.string.tst_error_image),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }

        // On success inProgress stays true and showAnswered clears the pick, so the same answer
        // cannot be sent twice. On failure the flag is reset and the error text is shown.
        gameManager.sendImageAssociation(mediaId) { ok, error ->
            if (view == null) return@sendImageAssociation
            if (ok) {
                showAnswered()
            } else {
                inProgress = false
                Snackbar.make(
                    btnSend,
                    error.toString(),
                    Snackbar.LENGTH_SHORT
                ).show()
            }

        }
    }

    // Returns null because this answer is an uploaded photo rather than a chosen Association.
    override fun selectedAnswer(): Association? {
        return null
    }

    // The picker crops to a square, compresses to the 2048 limit and caps the result at 1080×1080.
    // Its result comes back through onActivityResult.
    private fun onCamera() {
        ImagePicker.with(this)
            .cropSquare()
            .compress(2048)
            .maxResultSize(1080, 1080)
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code other than RESULT_OK or ImagePicker.RESULT_ERROR is reported as a
        // cancel. An OK result must carry a file path, which the non-null assertion enforces.
        if (resultCode == Activity.RESULT_OK) {
            val filePath = ImagePicker.getFilePath(data)!!
            onSelected(filePath)
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Snackbar.make(
                btnSelectImage,
                ImagePicker.getError(data),
                Snackbar.LENGTH_SHORT
            ).show()
        } else {
            Snackbar.make(
                btnSelectImage,
                getString(R.string.tst_image_canceled),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    // A new pick replaces any earlier one. Rebinding then previews it and enables send; rebind
    // exceptions are swallowed.
    private fun onSelected(filePath: String) {
        selectedImage = filePath
        try {
            bindGameBasics()
        } catch (e: Exception) {
        }
    }
}
