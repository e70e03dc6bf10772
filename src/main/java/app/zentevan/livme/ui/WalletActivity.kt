/*
 * Lets the user step a coin count up or down with two pairs of buttons, both pairs running the
 * same two methods, and mirrors the count into the coin and price labels.
 */
package app.zentevan.livme.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.zentevan.livme.R

class WalletActivity : AppCompatActivity() {

    /**
     * Kept within 0 to 5000 by the clamps in minusCoins and plusCoins.
     */
    var coins = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        findViewById<ImageView>(R.id.btnMinusCoins).setOnClickListener { minusCoins() }
        findViewById<ImageView>(R.id.btnMinusPrice).setOnClickListener { minusCoins() }
        findViewById<ImageView>(R.id.btnPlusCoins).setOnClickListener { plusCoins() }
        findViewById<ImageView>(R.id.btnPlusPrice).setOnClickListener { plusCoins() }
    }

    private fun minusCoins() {
        // Example: at 0 this gives -1, which the next line resets to 0.
        coins--
        if (coins < 0) coins = 0
        bindPriceAndCoins()
    }

    private fun plusCoins() {
        coins++
        if (coins > 5000) coins = 5000
        bindPriceAndCoins()
    }

    private fun bindPriceAndCoins() {
        // The price button dims to 0.7 alpha when the count is zero.
        if (coins == 0)
            findViewById<TextView>(R.id.btnPrice).alpha = 0.7f
        else
            findViewById<TextView>(R.id.btnPrice).alpha = 1f
        findViewById<TextView>(R.id.tvCoins).text = coins.toString()
        findViewById<TextView>(R.id.tvPrice).text = coins.toString()
    }
}
