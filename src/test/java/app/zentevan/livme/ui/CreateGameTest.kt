/*
 * Tests game creation end to end: a photo game from the camera, a phrase game from the gallery,
 * the storage-permission flow, and a picked photo that cannot be uploaded. A ContentProvider under
 * the media authority acts as the gallery. Permission and activity results are fed in through the
 * runner's shadows, and created games are checked by listing the author's games at the backend.
 */
package app.zentevan.livme.ui

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.*
import app.zentevan.livme.*
import app.zentevan.livme.R
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CreateGameTest : AppTest() {

    /** The phone's gallery: MediaStore with one photo and no thumbnail; it keeps the cursors it gave. */
    class Gallery : ContentProvider() {
        /**
         * Kept in a companion so that a test can check every cursor handed out was closed. It is
         * never cleared, so it also holds cursors from earlier tests in the same process.
         */
        companion object { val cursors = ArrayList<Cursor>() }
        override fun onCreate() = true
        /**
         * Only the external-images uri gets a row, which points at a fresh temp photo. Every other
         * uri gets an empty cursor, which is how the photo ends up with no thumbnail.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "orientation", "_data"))
                .apply { if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) addRow(arrayOf(7L, 0, photo().path)) }
                .also { cursors += it }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun picked(path: String) = Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, path)
    /**
     * Page 1 of the games u authored, read straight from the backend.
     */
    private fun authored(u: User) = api.listGames(u.uuid, u.token, 1, GameFilter.author, null).execute().body()!!

    @Test
    fun userMakesAPhotoGameFromTheCameraAndAPhraseGameFromTheGallery() {
        val a = user()
        signIn(a)
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = launch(MainActivity::class.java)
        val root = main.window.decorView

        // Page 0 of the main pager holds the camera button; its intent carries camera=true and is
        // answered with a picked file path.
        root.page(R.id.vpMain, 0).view(R.id.btnCamera).performClick()
        val camera = main.nextStarted()!!
        assertTrue(camera.getBooleanExtra("camera", false))
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, picked(photo().path))
        // Once the photo is picked, the main screen starts CreateGameActivty, and that intent is
        // launched by hand.
        var req = main.nextStarted()!!
        var create = launch(CreateGameActivty::class.java, req)
        // Start without a phrase must show err_assocc; later() then lets the button's throttle
        // pass before the next click.
        create.click(R.id.btnStart)
        assertTrue(create.shows(create.getString(R.string.err_assocc)))
        later()
        create.type(R.id.etAssoc, "Sunset over the bay")
        create.type(R.id.etTags, "#sea #sun")
        create.click(R.id.btn_count_6)
        create.click(R.id.btnStart)
        await { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, null)

        // Tab 2 opens the creator with no photo. btnAssoc turns it into a phrase game, which still
        // needs an image, as err_select_image shows.
        main.findViewById<TabLayout>(R.id.tabsMain).getTabAt(2)!!.select()
        req = main.nextStarted()!!
        create = launch(CreateGameActivty::class.java, req)
        create.click(R.id.btnAssoc)
        create.type(R.id.etAssoc, "Hidden treasure")
        create.click(R.id.btnStart)
        assertTrue(create.shows(create.getString(R.string.err_select_image)))
        later()
        // Row 0 of the grid is the picker, so row 1 is the gallery's only photo.
        rows(create.findViewById(R.id.rvGrid))[1].performClick()
        create.type(R.id.etTags, "#gold")
        create.click(R.id.btn_count_8)
        create.findViewById<Switch>(R.id.swShare).isChecked = true
        create.click(R.id.btnStart)
        await { create.isFinishing }
        val games = authored(a)
        // Newest first: the phrase game, then the photo game, each with the header, tags, player
        // count and type that were entered.
        assertEquals(listOf("Hidden treasure #gold 8 PHRASE", "Sunset over the bay #sea #sun 6 MEDIA"),
            games.map { "${it.header} ${it.tag} ${it.count_players} ${it.type()}" })
        // With swShare on, the screen starts a chooser whose wrapped intent carries the new game's
        // share link as its text.
        val share = create.nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(games[0].share_link, share.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, null)

        // Page 1 of the main pager, tab 0 inside it, lists the user's own games and must show both
        // new ones in the same order.
        val mine = root.page(R.id.vpMain, 1).page(R.id.vpTabs, 0).view(R.id.rvGames)
        await(games.map { it.uuid }) { ids(mine) }
    }

    @Test
    fun aDeniedStorageRequestIsNotRepeatedAndAGrantListsTheGallery() {
        signIn(user())
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        val create = launch(CreateGameActivty::class.java)
        val asked = shadowOf(create).lastRequestedPermission
        // A denial must not ask again, so the last requested permission is still the same object.
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame(asked, shadowOf(create).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // with no thumbnail to be had the photo shows the default image, and every cursor is closed
        val photo = rows(create.findViewById(R.id.rvGrid))[1].findViewById<ImageView>(R.id.ivGame)
        assertEquals(R.drawable.game_avatar_default, shadowOf(photo.drawable).createdFromResId)
        assertTrue(Gallery.cursors.all { it.isClosed })
    }

    @Test
    fun aPickedPhotoThatFailsToUploadMakesNoGame() {
        val a = user()
        signIn(a)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val create = launch(CreateGameActivty::class.java)
        rows(create.findViewById(R.id.rvGrid))[0].performClick() // the picker
        // A path to a missing file is still accepted and shown as the last image, so the failure
        // only surfaces at upload.
        shadowOf(create).receiveResult(create.nextStarted()!!, Activity.RESULT_OK, picked("/gone/photo.jpg"))
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.ivLastImage).visibility)
        create.type(R.id.etAssoc, "Lost photo")
        create.click(R.id.btnStart)
        await { create.shows(create.getString(R.string.tst_error_image)) }
        // The screen stays open and the backend holds no game for a, so a failed upload creates
        // nothing.
        assertFalse(create.isFinishing)
        assertEquals(0, authored(a).size)
    }
}
