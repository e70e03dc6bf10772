/*
 * Base activity that sets the layout from getLayId, hooks a log on ActiveManager, wires the
 * optional back button and only then calls onInit, so subclasses can look up views in onInit. It
 * also reads string and serializable extras from the launching intent and swaps fragments into
 * fragmentContainer.
 */
package app.zentevan.livme.ui

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.zentevan.livme.R
import app.zentevan.livme.data.ActiveManager
import app.zentevan.livme.onThrottledClick

abstract class BasicActivity : AppCompatActivity() {

    abstract fun getLayId(): Int

    abstract fun onInit()

    fun extra(name: String): String? {
        return intent.extras?.getString(name)
    }

    fun <T> extraObj(): T? {
        // Only the extra under the key obj is read, and the cast is unchecked, so a wrong T fails
        // where the result is used, not here.
        @Suppress("UNCHECKED_CAST")
        return intent.extras?.getSerializable("obj") as T?
    }

    fun extraId(): String? {
        return extra("uuid")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayId())
        ActiveManager.observe(this, object : Observer<Void?> {
            override fun onChanged(t: Void?) {
                Log.v("wtf", javaClass.toString())
            }
        })
        basics()
        onInit()
    }

    private fun basics() {
        // Any exception here, such as a layout without btnBack, is swallowed, which keeps the back
        // button optional.
        try {
            findViewById<ImageView>(R.id.btnBack).onThrottledClick {
                finish()
            }
        } catch (_: Exception) {
        }
    }

    protected fun go(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
