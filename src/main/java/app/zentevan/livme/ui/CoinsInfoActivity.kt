/*
 * Shows the current user's wallet and links to the rules and wallet screens. The label is filled
 * once from the current value and again on every currentUserLive change, so it follows updates
 * while the screen is alive.
 */
package app.zentevan.livme.ui

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.Observer
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.data.UserManager
import com.lightfire.gradienttextcolor.GradientTextView

/**
 * Android creates activities through the no-argument path, so the default layout is the one used.
 */
class CoinsInfoActivity(
    private val layId: Int = R.layout.activity_coins_info
) : BasicActivity() {

    override fun getLayId(): Int {
        return layId
    }

    override fun onInit() {
        UserManager.currentUserLive.observe(this,
            object : Observer<User?> {
                override fun onChanged(user: User?) {
                    bindCoins(user)
                }
            })

        bindCoins(UserManager.currentUserLive.value)

        findViewById<TextView>(R.id.btnDetails1).setOnClickListener {
            startActivity(Intent(this, RulesActivity::class.java))
        }

        findViewById<TextView>(R.id.btnFill).setOnClickListener {
            startActivity(Intent(this, WalletActivity::class.java))
        }
    }

    private fun bindCoins(user: User?) {
        // When user is null, user?.wallet is null and toString() puts the text null in the label.
        findViewById<GradientTextView>(R.id.lblWallet).text = user?.wallet.toString()
    }
}
