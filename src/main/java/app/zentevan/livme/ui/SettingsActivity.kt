/*
 * Builds the settings screen when the base class calls onInit with the layout from getLayId. Each
 * row is wired to its own action: the password row opens ForgotActivity with the restore extra,
 * the privacy row opens a web page picked by language, and the support row hands off to
 * NavigationUtils. The switch changes the night mode and stores it under the "mode" key that
 * SplashActivity applies at startup.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.onThrottledClick

class SettingsActivity(private val layId: Int = R.layout.activity_settings) : BasicActivity() {

    override fun getLayId(): Int {
        return layId
    }

    override fun onInit() {

        // When the night integer resource reads 1, the label offers the light theme; otherwise it
        // offers the dark one.
        if (resources.getInteger(R.integer.night) == 1)
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_light)
        else
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_dark)

        findViewById<LinearLayout>(R.id.btnPwd).onThrottledClick {
			startActivity(Intent(this, ForgotActivity::class.java).putExtra("restore", true))
		}
        findViewById<LinearLayout>(R.id.btnPrivacy).onThrottledClick {
			// The rus boolean resource picks between the Russian and English privacy pages.
			if (resources.getBoolean(R.bool.rus))
                NavigationUtils.goWeb(it, "https://docs.example/privacy-ru")
            else
                NavigationUtils.goWeb(it, "https://docs.example/privacy-en")
        }

        // Checked state is set before the listener is attached, so this initial value does not
        // trigger a mode change or a preference write.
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

        findViewById<LinearLayout>(R.id.btnSupport).onThrottledClick {
            NavigationUtils.support(it)
        }

        findViewById<TextView>(R.id.lblVersion).text = getString(R.string.bl_versino)+" 1.5.8"
    }
}
