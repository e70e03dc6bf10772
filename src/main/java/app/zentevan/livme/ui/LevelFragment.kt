/*
 * Places the current user's game avatar on a level map image. Two LiveData observers store the map
 * info and the user, and each one calls bindMap. bindMap does nothing until both values exist,
 * then loads the map image, moves the avatar by setting layout margins from the map coordinates,
 * and loads the avatar picture. A non-null user also requests fresh map info through
 * UserManager.loadMapInfo.
 */
package app.zentevan.livme.ui

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Observer
import app.zentevan.livme.MapInfo
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.Utils
import app.zentevan.livme.data.UserManager
import com.bumptech.glide.Glide

class LevelFragment(private val layId: Int = R.layout.fragment_level) : BasicFragment() {
    override fun getLayId(): Int = layId


    override fun onInit() {
        UserManager.mapInfoLive.observe(this, Observer {
            mapInfo = it
            bindMap()
        })
        UserManager.currentUserLive.observe(this, Observer {
            if (it != null) UserManager.loadMapInfo()
            me = it
            bindMap()
        })
    }

    private var mapInfo: MapInfo? = null
    private var me: User? = null

    private fun bindMap() {
        // Either observer may fire first, so binding waits until both fields are filled.
        if (mapInfo == null || me == null) return
        val width = Utils.screenWidth(activity!!).toInt()
        val avatarWidth = Utils.dpToPx(activity!!,  34)
        val avatarHeight = Utils.dpToPx(activity!!, 56)
        Glide.with(requireView().findViewById<ImageView>(R.id.ivMap)).load(mapInfo!!.mapImage()).into(requireView().findViewById<ImageView>(R.id.ivMap))
        (requireView().findViewById<ImageView>(R.id.ivGameAvatar).layoutParams as FrameLayout.LayoutParams).setMargins(convertX(mapInfo!!.x, width, avatarWidth) ,
                                                                                                                        convertY(mapInfo!!.y, width, avatarHeight), 0, 0)
        // The margins were changed on the existing params object, so a layout pass has to be
        // requested for them to apply.
        requireView().findViewById<ImageView>(R.id.ivGameAvatar).requestLayout()
        // The picture comes from currentUserLive.value rather than the me field. The default
        // drawable is used if loading fails.
        Glide.with(requireView().findViewById<ImageView>(R.id.ivGameAvatar)).load(
            UserManager.currentUserLive.value?.gameAvatar()).error(R.drawable.game_avatar_default).fitCenter().into(
            requireView().findViewById<ImageView>(R.id.ivGameAvatar))
    }

    // Map coordinates are on a 1500x2020 image scaled to the screen width
    private fun convertX(x: Int, width: Int, avatarWidth: Float): Int = (x / 1500f * width).toInt() - (avatarWidth / 2f).toInt()
    /**
     * Y is scaled against the image height at screen width. For a width of 1080, the height is
     * (0.72 × 2020).toInt(), which is 1454. A map y of 1010 then gives 727, and the margin is 727
     * minus avatarHeight / 1.3.
     */
    private fun convertY(y: Int, width: Int, avatarHeight: Float): Int = (y / 2020f * ((width / 1500f * 2020).toInt())).toInt() - (avatarHeight/1.3f).toInt()
}
