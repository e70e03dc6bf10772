/*
 * Shows a splash screen for three seconds, then routes to the welcome tour or the main screen. The
 * stored "mode" preference is applied before super.onCreate, so the first inflation already uses
 * the chosen night mode. While the user waits, the switch can change that mode. A single Handler
 * and Runnable pair carries the delayed launch, and both the switch and onDestroy cancel it.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import app.zentevan.livme.R
import app.zentevan.livme.data.AuthManager

class SplashActivity : AppCompatActivity() {

	var handler: Handler = Handler()
    var runnable: Runnable = Runnable { runApp() }

	override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(PreferenceManager.getDefaultSharedPreferences(this).getInt("mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

		if (resources.getInteger(R.integer.night) == 1)
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_light)
        else
            findViewById<TextView>(R.id.tvNight).text = getString(R.string.lbl_dark)

		findViewById<Switch>(R.id.swNight).isChecked = resources.getInteger(R.integer.night) == 1
        // Any toggle cancels the pending launch, and nothing in this listener posts it again, so
        // the timer restarts only if onCreate runs anew.
        findViewById<Switch>(R.id.swNight).setOnCheckedChangeListener { _, isChecked ->
			handler.removeCallbacks(runnable)

			if (isChecked) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
				PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mode", AppCompatDelegate.MODE_NIGHT_YES).apply()
            } else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
				PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mode", AppCompatDelegate.MODE_NIGHT_NO).apply()
            }
        }
		
        handler.postDelayed(runnable, 3000)
    }

	private fun runApp() {
        AuthManager.init(this)
		// AuthManager is initialised first, and the welcome flag it then reports decides whether
		// WelcomeActivity is still needed.
		if (AuthManager.isWelcomeShown())
			startActivity(Intent(this, MainActivity::class.java))
		else
			startActivity(Intent(this, WelcomeActivity::class.java))
		// finish removes the splash, so Back from the next screen does not return here.
		finish()
    }

	// Back or a rotation destroys the splash; its pending launch goes with it.
	override fun onDestroy() {
		handler.removeCallbacks(runnable)
		super.onDestroy()
	}
}
