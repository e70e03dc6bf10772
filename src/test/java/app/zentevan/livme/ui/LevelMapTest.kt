package app.zentevan.livme.ui

import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import app.zentevan.livme.AppTest
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.await
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.game
import app.zentevan.livme.signIn
import app.zentevan.livme.user
import org.junit.Assert.assertEquals
import org.junit.Test

class LevelMapTest : AppTest() {

    @Test
    fun gameAvatarSitsOnTheMapAtTheStandInsPointForTheLevel() {
        val me = user()
        signIn(me)
        val main = launch(MainActivity::class.java)
        // Page 2 of the main pager is the level map.
        val level = (main.findViewById<ViewPager>(R.id.vpMain).adapter as Utils.FragmentsAdapter).getItem(2)
        assertEquals(LevelFragment::class.java, level.javaClass)
        val avatar = level.requireView().findViewById<View>(R.id.ivGameAvatar)
        // 320 px wide screen: the 1500 x 2020 map is 320 x 430 px; the 34 x 56 px avatar is centred
        // on x and lifted by 56 / 1.3 px on y; left and top are where a layout pass put it.
        // Level 1 stands at (450, 1900).
        await(Pair(96 - 17, 404 - 43)) { Pair(avatar.left, avatar.top) }
        val map = level.requireView().findViewById<ImageView>(R.id.ivMap)
        await { map.drawable != null && map.height in 430..431 } // 430.9 px, rounded either way

        // three games played make level 2, which stands at (1050, 1700)
        repeat(3) { game(me) }
        // Reload the user so the new level reaches the fragment.
        UserManager.loadUser()
        // x: 1050 × 320 / 1500 = 224. y: 1700 × 430 / 2020 ≈ 361.9, with the fraction dropped as
        // it was for level 1.
        await(Pair(224 - 17, 361 - 43)) { Pair(avatar.left, avatar.top) }
    }
}
