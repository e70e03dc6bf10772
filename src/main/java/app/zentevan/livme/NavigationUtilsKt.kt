@file:JvmName("NavigationUtilsKt")

package app.zentevan.livme

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View

import java.io.Serializable

/**
 * The "uuid" key must match what the receiving activity reads.
 */
fun Intent.putId(uuid: String): Intent {
    putExtra("uuid", uuid)
    return this
}

/**
 * The "obj" key must match what the receiving activity reads; obj must be fully Serializable.
 */
fun Intent.putObj(obj: Serializable): Intent {
    putExtra("obj", obj)
    return this
}

// Ignores further clicks for [time] ms after a handled click.
fun View.onThrottledClick(time: Long = 500, click: (Context) -> Unit) {
    // Handler() binds to the calling thread's Looper, so this must run on a thread with one,
    // normally the main thread.
    val handler = Handler()
    var clicked = false

    setOnClickListener {
        if (!clicked) {
            click(context)
            // The flag is set only after click returns, so an exception inside click leaves
            // throttling off.
            clicked = true

            handler.postDelayed({
                try {
                    clicked = false
                } catch (e: Exception) {
                }

            }, time)
        }
    }
}
