/*
 * Shows a page in a WebView, loading the URL passed in the "url" intent extra with JavaScript
 * enabled.
 */
package app.zentevan.livme.ui

import android.webkit.WebView

import app.zentevan.livme.R

class WebActivity(private val layId: Int = R.layout.activity_web) : BasicActivity() {

    override fun getLayId(): Int {
        return layId
    }

    override fun onInit() {
        val url = intent.getStringExtra("url")
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }
}
