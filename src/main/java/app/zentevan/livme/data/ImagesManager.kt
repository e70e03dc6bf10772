/*
 * Reads up to 50 of the newest images from MediaStore, each with a thumbnail path, and uploads an
 * image file as a multipart POST. listGallery runs its content queries on the calling thread.
 * generateThumbnail looks up a stored mini thumbnail and asks the system to build one if none
 * exists. uploadMedia builds the request on the caller's thread and sends it on an AsyncTask. The
 * server's media uuid, or null, comes back through the callback on the main thread.
 */
package app.zentevan.livme.data

import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import android.provider.MediaStore
import app.zentevan.livme.Media
import app.zentevan.livme.ui.CreateGameActivty
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object ImagesManager {


    /**
     * Any exception is printed and the items collected so far are returned; the cursor is closed
     * in every case.
     */
    fun listGallery(context: Context): ArrayList<CreateGameActivty.GalleryItem> {
        val images = ArrayList<CreateGameActivty.GalleryItem>()
        var cursor: Cursor? = null
        try {
            val columns = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATA
            )

            // Sorting by DATE_ADDED descending makes the 50-item limit keep the newest images.
            val orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC"
            cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                orderBy
            )
            if (cursor != null) {
                while (cursor.moveToNext() && images.size < 50) {
                    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                    val path =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                    val orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION))
                    // The thumbnail starts empty and is filled in the pass below.
                    images.add(CreateGameActivty.GalleryItem(path, id, "", orientation))
                }
            }
            // Thumbnails are looked up only after all rows have been read; an image without one
            // gets null.
            for (image in images) {
                image.thumbnail = generateThumbnail(context, image.id, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        return images
    }

    /**
     * forced marks the second attempt, so this recursion runs at most two lookups for an id.
     */
    private fun generateThumbnail(context: Context, id: Long, forced: Boolean): String? {
        val cursor =
            MediaStore.Images.Thumbnails.queryMiniThumbnail(
                context.contentResolver,
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null
            )
        var thumbnail: String? = null
        if (cursor.moveToFirst()) {
            thumbnail =
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA))
        }
        // The cursor is closed before the possible recursive call opens another one.
        cursor.close()
        // No thumbnail yet: let the system build one, then look it up once more
        if (thumbnail == null && !forced) {
            // The bitmap is needed only for its side effect of creating the stored thumbnail, so
            // it is recycled at once; the system may build none.
            MediaStore.Images.Thumbnails.getThumbnail(
                context.contentResolver,
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null
            )?.recycle()
            return generateThumbnail(context, id, true)
        }
        return thumbnail
    }

    /**
     * The `!!` on userId and token throws before any network work if they are null. The file is
     * attached as the "media" part and read when the request is sent.
     */
    fun uploadMedia(
        filePath: String,
        callback: (uuid: String?) -> Unit
    ) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "media",
                "qwerty.jpeg",
                RequestBody.create(
                    "application/octet-stream".toMediaType(),
                    File(filePath)
                )
            )
            .addFormDataPart("type_media", "jpeg")
            .addFormDataPart("user_uuid", AuthManager.userId!!)
            .addFormDataPart("token", AuthManager.token!!)
        val body = builder.build()

        // The base URL comes from the "livme.backend" system property, with a fixed fallback,
        // followed by the media path.
        val request = Request.Builder()
            .url(System.getProperty("livme.backend", "https://media-host.example:443") + "/livme/media/")
            .method("POST", body).build()

        // AsyncTask.execute must be called on the main thread, and onPostExecute then runs the
        // callback there.
        UploadImageAsyncTask(callback).execute(request)
    }

    private class UploadImageAsyncTask(var callback: (uuid: String?) -> Unit) :
        AsyncTask<Request, String, String>() {

        /**
         * A new client with one-minute call, read, connect and write timeouts is built for each
         * upload. An unsuccessful status, a missing or unparsable body, or any exception all end
         * in a null result.
         */
        override fun doInBackground(vararg params: Request): String? {
            try {
                val client = OkHttpClient().newBuilder()
                    .callTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .build()

                val request = params[0]
                val call = client.newCall(request)
                val response = call.execute()
                if (response.isSuccessful) {
                    val responseBodyStr = response.body?.string()
                    // The body is parsed as Media JSON, and only its uuid is returned.
                    return Gson().fromJson(
                        responseBodyStr,
                        Media::class.java
                    ).uuid
                }
                response.close()
            } catch (ignore: Exception) {
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            callback(result)
        }
    }
}
