/*
 * Runs a four-page introduction in a ViewPager and then opens MainActivity. The Next button
 * advances one page at a time until the last; from there, Next and Skip both call goMain. A page
 * listener relabels Next and hides Skip on the last page. goMain calls AuthManager.welcomeShown
 * before leaving, and SplashActivity asks AuthManager.isWelcomeShown to decide whether to show
 * this screen again. The nested adapter inflates each page and sizes its picture to the screen.
 * The same night switch as on the splash and settings screens stores its choice under "mode".
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        findViewById<ViewPager>(R.id.vpWelcome).adapter = WelcomePagerAdapter()
        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            // 3 is the last index of the four-entry pages array, so changing the page count means
            // updating this check and onPageSelected too.
            if (findViewById<ViewPager>(R.id.vpWelcome).currentItem < 3)
                findViewById<ViewPager>(R.id.vpWelcome).currentItem = findViewById<ViewPager>(R.id.vpWelcome).currentItem + 1
            else
                goMain()
        }
        findViewById<ViewPager>(R.id.vpWelcome).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                if (position == 3) {
                    // INVISIBLE rather than GONE hides Skip but keeps its space in the layout.
                    findViewById<TextView>(R.id.btnSkip).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.btnNext).text = getString(R.string.btn_start__)
                } else {
                    findViewById<TextView>(R.id.btnSkip).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btnNext).text = getString(R.string.btn_next__)
                }
            }
        })
        findViewById<TextView>(R.id.btnSkip).setOnClickListener {
            goMain()
        }

        if (resources.getInteger(R.integer.night) == 1)
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_light)
        else
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_dark)

        // Checked state is set before the listener exists, so it does not fire a mode change or a
        // preference write.
        findViewById<Switch>(R.id.swNight).isChecked = resources.getInteger(R.integer.night) == 1
        findViewById<Switch>(R.id.swNight).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mode", AppCompatDelegate.MODE_NIGHT_YES).apply()
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mode", AppCompatDelegate.MODE_NIGHT_NO).apply()
            }
        }
    }

    private fun goMain() {
        // The flag is recorded before MainActivity starts, and finish then drops this screen from
        // the back stack.
        AuthManager.welcomeShown(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    class WelcomePagerAdapter : PagerAdapter() {

        /**
         * The order here sets the page order: position 1 shows page_welcome_4, which is why
         * instantiateItem looks up ivPage4 for it.
         */
        val pages = arrayOf(R.layout.page_welcome_1, R.layout.page_welcome_4, R.layout.page_welcome_2, R.layout.page_welcome_3)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The page is inflated with no parent, and the container attaches it below with
            // addView.
            val view = LayoutInflater.from(container.context).inflate(pages[position], null, false)

            // Image fills the space left on screen, keeping a 227:280 width to height ratio
            val h = Utils.screenHeight(container.context) - Utils.dpToPx(container.context, 420)
            // Example: if h is 560 px, w is 560 / 280 * 227 = 454 px.
            val w = h / 280 * 227

            // Each position looks up the ImageView id held by its own layout in pages; a
            // mismatched id would find no view to resize.
            if (position == 0) {
                view.findViewById<ImageView>(R.id.ivPage1).layoutParams.height = h.toInt()
                view.findViewById<ImageView>(R.id.ivPage1).layoutParams.width = w.toInt()
            }
            if (position == 1) {
                view.findViewById<ImageView>(R.id.ivPage4).layoutParams.height = h.toInt()
                view.findViewById<ImageView>(R.id.ivPage4).layoutParams.width = w.toInt()
            }
            if (position == 2) {
                view.findViewById<ImageView>(R.id.ivPage2).layoutParams.height = h.toInt()
                view.findViewById<ImageView>(R.id.ivPage2).layoutParams.width = w.toInt()
            }
            if (position == 3) {
                view.findViewById<ImageView>(R.id.ivPage3).layoutParams.height = h.toInt()
                view.findViewById<ImageView>(R.id.ivPage3).layoutParams.width = w.toInt()
            }

            // The inflated view itself is the page key returned to the pager, which
            // isViewFromObject and destroyItem rely on.
            container.addView(view, 0)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return pages.size
        }
    }
}
