// Stand-in for com.github.dhaval2404:imagepicker's ImagePicker, written from this app's callers only.
// It picks an image (or takes a photo), crops it square, scales and compresses it into a JPEG in cacheDir
// and returns the file path to the caller's onActivityResult. The helper activity
// com.github.dhaval2404.imagepicker.ImagePickerActivity must be declared in the app manifest.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.File

class ImagePicker private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    private val options = Intent()

    fun cameraOnly() = apply { options.putExtra("camera", true) }
    /**
     * Crops the centre square at once with no screen for the user, unlike the library, which opens
     * an interactive uCrop screen.
     */
    fun cropSquare() = apply { options.putExtra("crop", true) }
    fun compress(maxKb: Int) = apply { options.putExtra("max_kb", maxKb) }
    fun maxResultSize(w: Int, h: Int) = apply { options.putExtra("max_w", w).putExtra("max_h", h) }

    /** No caller checks the request code of a plain start(), so it uses REQUEST_CODE. */
    fun start() = start(REQUEST_CODE)

    fun start(requestCode: Int) {
        val intent = Intent(activity ?: fragment!!.requireContext(), ImagePickerActivity::class.java).putExtras(options)
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val RESULT_ERROR = 64
        const val REQUEST_CODE = 2410
        internal const val EXTRA_FILE_PATH = "imagepicker.file_path"
        internal const val EXTRA_ERROR = "imagepicker.error"

        fun with(activity: Activity) = ImagePicker(activity, null)
        fun with(fragment: Fragment) = ImagePicker(null, fragment)
        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)
        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown error"
    }
}

/** Hidden helper: starts the system picker or camera and turns its result into a JPEG file. */
class ImagePickerActivity : Activity() {
    private var photoUri: Uri? = null
    private val maxW get() = intent.getIntExtra("max_w", 0)
    private val maxH get() = intent.getIntExtra("max_h", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = savedInstanceState?.getParcelable("photo_uri")
        if (savedInstanceState != null) return
        // Without cameraOnly() this goes straight to the gallery, unlike the library, which first
        // asks whether to use the camera or the gallery.
        val pick = if (intent.getBooleanExtra("camera", false)) {
            // Full-size photo through a MediaStore entry (deleted afterwards); without one the camera
            // returns only a thumbnail in the "data" extra.
            photoUri = runCatching {
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            }.getOrNull()
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { photoUri?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) } }
        } else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        try {
            startActivityForResult(pick, 1)
        } catch (e: Exception) {
            setError(e)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photo_uri", photoUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED)
            } else {
                val bitmap = (photoUri ?: data?.data)?.let { decode(it) }
                    ?: data?.extras?.get("data") as? Bitmap
                    ?: error("Could not read the image")
                setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, save(bitmap)))
            }
        } catch (e: Exception) {
            setError(e)
        }
        photoUri?.let { uri -> runCatching { contentResolver.delete(uri, null, null) } }
        finish()
    }

    private fun setError(e: Exception) =
        setResult(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, e.message ?: e.toString()))

    private fun decode(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Power-of-two subsampling while both sides stay at least the requested maximum.
        var sample = 1
        while (maxW > 0 && maxH > 0 && bounds.outWidth / (sample * 2) >= maxW && bounds.outHeight / (sample * 2) >= maxH) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun save(source: Bitmap): String {
        var bitmap = source
        if (intent.getBooleanExtra("crop", false)) {
            val side = minOf(bitmap.width, bitmap.height)
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }
        if (maxW > 0 && maxH > 0 && (bitmap.width > maxW || bitmap.height > maxH)) {
            val scale = minOf(maxW.toFloat() / bitmap.width, maxH.toFloat() / bitmap.height)
            val w = maxOf(1, (bitmap.width * scale).toInt())
            bitmap = Bitmap.createScaledBitmap(bitmap, w, maxOf(1, (bitmap.height * scale).toInt()), true)
        }
        // Quality drops by 10 from 100 until the JPEG fits in compress(maxKb), down to quality 10.
        val maxBytes = intent.getIntExtra("max_kb", 0) * 1024
        val out = ByteArrayOutputStream()
        var quality = 100
        do {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 10
        } while (maxBytes > 0 && out.size() > maxBytes && quality > 0)
        return File(cacheDir, "IMG_${System.currentTimeMillis()}.jpg").apply { writeBytes(out.toByteArray()) }.absolutePath
    }
}
