/*
 * Screen for creating a game: the user picks a square image from a horizontal gallery strip or the
 * camera, types an association text, chooses a mode and a player count from 4 to 8, then starts.
 * Starting first uploads the image through ImagesManager, then sends newGame through Rest with the
 * returned media id. Only after both succeed does the screen set RESULT_OK, close, and optionally
 * share the game. The inProgress flag blocks repeat starts during that chain and, together with
 * the chosen image and text, drives startBtnLive, which only dims or brightens the start button.
 * The nested GalleryGridAdapter lists gallery images behind a camera cell and reports picks to
 * onSelected, which also receives camera results and a path passed in the launching intent.
 */
package app.zentevan.livme.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.Game
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Rest
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.ImagesManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.Rotate
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_new_game.*
import kotlinx.android.synthetic.main.item_assoc_grid.view.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

const val GALLERY_REQUEST = 222

/**
 * Every parameter has a default, so Kotlin also emits the no-argument constructor the system uses
 * to create the activity; that instance shows activity_new_game.
 */
class CreateGameActivty(
    private val layId: Int = R.layout.activity_new_game
) : BasicActivity() {

    /**
     * Set while an upload or create request is running; startGame returns early on it, and it
     * keeps the start button dimmed.
     */
    private var inProgress = false
    /**
     * Sent as the game type to newGame; only "media" and "assoc" are assigned here, and bindState
     * treats any value other than "media" like "assoc".
     */
    private var type = "media"
    private var snackbar: Snackbar? = null
    /**
     * Local path of the chosen image, set only in onSelected; it stays null until the user picks
     * one, which blocks starting.
     */
    private var selectedImage: String? = null
    /**
     * Player count sent to newGame; the buttons below set only values from 4 to 8.
     */
    private var playersCount = 4
    /**
     * Holds whether the start button is dimmed: true gives alpha 0.6, false gives full alpha. It
     * starts true because no image or text is chosen yet.
     */
    private val startBtnLive = MutableLiveData<Boolean>()

    override fun getLayId(): Int = layId

    override fun onInit() {
        startBtnLive.value = true
        Glide.with(myAvatar).load(UserManager.currentUserLive.value?.avatar())
            .placeholder(R.drawable.avatar_placeholder)
            .error(R.drawable.avatar_placeholder).transform(CircleCrop()).into(myAvatar)

        rvGrid.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // A tap on a gallery cell passes the item's full preview path, not its thumbnail, to
        // onSelected; the camera cell opens the picker.
        rvGrid.adapter = GalleryGridAdapter(onSelect = {
            onSelected(it.preview)
        }, onCamera = {
            onCamera()
        })
        // Runs after the adapter is set, because checkStorageRequest casts rvGrid.adapter to
        // GalleryGridAdapter to reload it.
        checkStorageRequest()

        btn_count_4.setOnClickListener {
            playersCount = 4
            bindPlayersCount()
        }
        btn_count_5.setOnClickListener {
            playersCount = 5
            bindPlayersCount()
        }
        btn_count_6.setOnClickListener {
            playersCount = 6
            bindPlayersCount()
        }
        btn_count_7.setOnClickListener {
            playersCount = 7
            bindPlayersCount()
        }
        btn_count_8.setOnClickListener {
            playersCount = 8
            bindPlayersCount()
        }

        btnClose.onThrottledClick {
            finish()
        }
        btnStart.onThrottledClick {
            startGame()
        }
        btnAssoc.onThrottledClick {
            type = "assoc"
            bindState()
        }
        btnPhoto.onThrottledClick {
            type = "media"
            bindState()
        }
        btnRules.onThrottledClick {
            startActivity(Intent(this, RulesActivity::class.java))
        }

        bindState()
        // A path passed by the launching screen is preselected exactly as if it had been picked
        // from the gallery.
        if (intent.getStringExtra("file") != null) {
            onSelected(intent.getStringExtra("file")!!)
        }
        // LiveData hands a new observer its latest value once started, so the initial true and any
        // value posted by the preselection above still reach the button.
        startBtnLive.observe(this, Observer {
            if (!it) {
                btnStart.alpha = 1f
            } else {
                btnStart.alpha = 0.6f
            }
        })

        // Text changes re-check the start state through a watcher throttled at 500 ms, so the
        // dimming can lag the typing; startGame re-reads the text itself.
        etAssoc.addTextChangedListener(Utils.ThrottledTextWatcher(500) {
            syncStartState()
        })

        bindPlayersCount()
    }

    /**
     * Clears all five count buttons, then selects the one matching playersCount; a value outside 4
     * to 8 would leave none selected.
     */
    private fun bindPlayersCount() {
        btn_count_4.isSelected = false
        btn_count_5.isSelected = false
        btn_count_6.isSelected = false
        btn_count_7.isSelected = false
        btn_count_8.isSelected = false

        when(playersCount){
            4 -> btn_count_4.isSelected = true
            5 -> btn_count_5.isSelected = true
            6 -> btn_count_6.isSelected = true
            7 -> btn_count_7.isSelected = true
            8 -> btn_count_8.isSelected = true
        }
    }

    /**
     * Opens the picker with a square crop, a compression cap of 2048 and at most 1080 by 1080
     * pixels; its result comes back through onActivityResult.
     */
    private fun onCamera() {
        ImagePicker.with(this)
            .cropSquare()
            .compress(2048)
            .maxResultSize(1080, 1080)
            .start()
    }

    /**
     * Handles every result without checking requestCode: RESULT_OK reads the picker's file path
     * and selects it, ImagePicker.RESULT_ERROR shows the picker's message, and any other code
     * counts as canceled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            val fileUri = ImagePicker.getFilePath(data)
            onSelected(fileUri!!)
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.tst_image_canceled, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marks the radio for the current type and swaps the text hint: "media" shows
     * game_phrase_type, and any other type shows game_photo_type.
     */
    private fun bindState() {
        if (type == "media") {
            rbMedia.isSelected = true
            rbAssoc.isSelected = false
            etAssoc.hint = getString(R.string.game_phrase_type)
        } else {
            rbMedia.isSelected = false
            rbAssoc.isSelected = true
            etAssoc.hint = getString(R.string.game_photo_type)
        }
    }

    // true dims the start button
    private fun syncStartState() {
        // postValue delivers on the main thread later, so the alpha changes after this returns.
        // Example: with an image chosen, text present and inProgress false, the value is false and
        // the button is bright.
        startBtnLive.postValue(
            inProgress ||
                    selectedImage == null ||
                    etAssoc.text.toString().isBlank()
        )
    }

    /**
     * First step of the create chain; the checks run in the order in-progress, image, text, and
     * each failure returns before anything is sent.
     */
    private fun startGame() {
        if (inProgress) return

        if (selectedImage == null) {
            Snackbar.make(
                rvGrid,
                getString(R.string.err_select_image),
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }

        if (etAssoc.text.toString().isBlank()) {
            // Scrolls back to the top, undoing the downward scroll that onSelected makes, before
            // showing the text error.
            scroller.smoothScrollTo(0, 0)
            Snackbar.make(
                rvGrid,
                getString(R.string.err_assocc),
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }

        // Set before the upload starts, so a second tap during the upload is ignored.
        inProgress = true
        syncStartState()

        Utils.hideKeyboardFrom(currentFocus)
        // Kept in a field so onMediaUploaded can dismiss this indefinite message when the upload
        // ends.
        snackbar = Snackbar.make(
            rvGrid,
            getString(R.string.tst_loading_image),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar!!.show()

        // The upload reports through onMediaUploaded with the media id, or with null on failure.
        ImagesManager.uploadMedia(selectedImage!!, ::onMediaUploaded)
    }

    /**
     * A null id means the upload failed, so the flag is reset and the user can retry; otherwise
     * the id goes on to createGame.
     */
    private fun onMediaUploaded(mediaId: String?) {
        snackbar?.dismiss()

        if (mediaId == null) {
            inProgress = false
            syncStartState()
            Snackbar.make(
                rvGrid,
                getString(R.string.tst_error_image),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }

        createGame(mediaId)
    }

    /**
     * Reads the text fields at send time, not at start, and passes the association text twice in
     * newGame's argument list. It expects a signed-in user, since both userId and token are
     * asserted non-null.
     */
    private fun createGame(mediaId: String) {
        val assoc = etAssoc.text.toString()
        val tags = etTags.text.toString()

        Rest.instance().newGame(
            AuthManager.userId!!,
            AuthManager.token!!,
            type, assoc, mediaId, tags, assoc, playersCount
        ).enqueue(object : Rest.BaseCallback<Game>() {
            override fun onError(error: String?) {
                onCreateFailure()
            }

            override fun onSuccess(data: Game?) {
                onCreateSuccess(data)
            }
        })
    }

    /**
     * finish only marks the activity to close, so the share below still runs from this context;
     * sharing happens only when the switch is on and the server returned a game.
     */
    private fun onCreateSuccess(body: Game?) {
        inProgress = false
        syncStartState()

        setResult(Activity.RESULT_OK)
        finish()

        if (swShare.isChecked && body != null)
            NavigationUtils.shareGame(this, body)
    }

    /**
     * Resets the flag so the start button works again; the media id is not kept, so a retry
     * uploads the image again.
     */
    private fun onCreateFailure() {
        inProgress = false
        syncStartState()
        Snackbar.make(
            rvGrid,
            getString(R.string.tst_error_game),
            Snackbar.LENGTH_LONG
        ).show()
    }


    /**
     * Sizes the preview as a square of screen width minus 24 dp; if dpToPx turns 24 dp into 72 px,
     * a 1080 px screen gives 1008 px per side.
     */
    private fun onSelected(path: String) {
        val size = Utils.screenWidth(this) - Utils.dpToPx(this, 24)
        selectedImage = path
        syncStartState()

        if (selectedImage != null) {
            val radius = Utils.dpToPx(this, 10)
            Glide.with(this).load(path)
                .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                .into(ivLastImage)
            ivLastImage.visibility = View.VISIBLE

            ivLastImage.layoutParams.width = size.toInt()
            ivLastImage.layoutParams.height = size.toInt()
            // Assigning the same params back goes through setLayoutParams, which requests a new
            // layout so the size change shows.
            ivLastImage.layoutParams = ivLastImage.layoutParams
        }

        // After 200 ms, scrolls down by 1000 px so the preview comes into view; Handler() binds to
        // the calling main thread's looper.
        Handler().postDelayed({
            scroller.scrollBy(0, 1000)
        }, 200)
    }

    /**
     * EasyPermissions calls this again once GALLERY_REQUEST is granted, so the gallery loads without
     * restarting the screen.
     */
    @AfterPermissionGranted(GALLERY_REQUEST)
    private fun checkStorageRequest() {
        // Reloads the grid only when storage can be read; otherwise it asks, and a grant re-enters
        // this method through the annotation.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            (rvGrid.adapter as GalleryGridAdapter).reload(this)
        } else EasyPermissions.requestPermissions(
            this,
            "Please grant permission",
            GALLERY_REQUEST,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions reloads the grid through checkStorageRequest if the permission was
        // granted; a denial is not asked again.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * One gallery entry: preview is the path handed to onSelected, thumbnail is the image shown in
     * the cell and the key that marks it selected, and orientation is the rotation applied to that
     * thumbnail.
     */
    data class GalleryItem(
        var preview: String,
        var id: Long,
        var thumbnail: String? = null,
        var orientation: Int
    )

    /**
     * Cell 0 opens the camera and the other cells select an image. The selection is kept only as a
     * thumbnail string in selected, and every click refreshes all cells.
     */
    class GalleryGridAdapter(
        var onSelect: (GalleryItem) -> Unit,
        var onCamera: () -> Unit
    ) : RecyclerView.Adapter<GalleryGridAdapter.VH>() {
        val data = arrayListOf<GalleryItem>()
        private var selected: String? = null

        /**
         * Rebuilds the list from ImagesManager.listGallery behind a placeholder item; bind
         * recognizes the camera cell by its preview value "fake".
         */
        fun reload(context: Context) {
            data.clear()
            // first cell opens the camera
            data.add(GalleryItem("fake", 0, "fake", 0))
            data.addAll(ImagesManager.listGallery(context))
            notifyDataSetChanged()
        }

        fun unselect() {
            selected = null
            notifyDataSetChanged()
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(item: GalleryItem) {
                // Cell side is the screen width minus 32 dp, divided by 3.5, so three and a half
                // cells fit; for instance, 984 px left after padding gives 281 px.
                val size = Utils.screenWidth(itemView.context) - Utils.dpToPx(itemView.context, 16 * 2)
                val radius = Utils.dpToPx(itemView.context, 10)

                itemView.ivGame.layoutParams.width = (size.toDouble() / 3.5).toInt()
                itemView.ivGame.layoutParams.height = (size.toDouble() / 3.5).toInt()
                itemView.ivGame.layoutParams = itemView.ivGame.layoutParams
                // The overlay gets the same params object, so it matches the thumbnail's size.
                itemView.ivSelected.layoutParams = itemView.ivGame.layoutParams

                // Shows the check overlay when this cell's thumbnail equals the remembered
                // selection.
                itemView.ivSelected.visibility =
                    if (selected == item.thumbnail) View.VISIBLE else View.GONE

                Log.v("wtf_rotation", item.orientation.toString())

                if (item.preview == "fake") {
                    itemView.ivCamera.visibility = View.VISIBLE
                    itemView.ivGame.visibility = View.INVISIBLE
                    // The camera cell clears the selection mark, since the camera result replaces
                    // the chosen image.
                    itemView.setOnClickListener {
                        onCamera()
                        selected = null
                        notifyDataSetChanged()
                    }
                } else {
                    itemView.ivCamera.visibility = View.GONE
                    itemView.ivGame.visibility = View.VISIBLE

                    // The thumbnail is cropped, rotated by its orientation, then rounded; without
                    // a thumbnail, a default drawable is shown.
                    if (item.thumbnail != null)
                        Glide.with(itemView).load(item.thumbnail).transform(
                            CenterCrop(), Rotate(item.orientation),
                            RoundedCorners(radius.toInt())
                        )
                            .into(itemView.ivGame)
                    else
                        itemView.ivGame.setImageResource(R.drawable.game_avatar_default)

                    // Reports the item to the activity first, then marks this thumbnail and
                    // redraws all cells so the old mark disappears.
                    itemView.setOnClickListener {
                        onSelect(item)
                        selected = item.thumbnail
                        notifyDataSetChanged()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(
                LayoutInflater.from(parent.context).inflate(R.layout.item_assoc_grid, parent, false)
            )

        override fun getItemCount(): Int = data.size
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(data[position])
    }
}
