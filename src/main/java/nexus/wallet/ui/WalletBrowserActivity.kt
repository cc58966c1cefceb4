package nexus.wallet.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.wallet.utils.Utils

/**
 * Shows the page of a payment intent that waits for the user's action (card entry, 3-D Secure, a
 * bank page). When the page goes to its return address, the listener is asked to fetch the new
 * state of the intent; leaving the page before that reports the intent as cancelled.
 */
class WalletBrowserActivity : BaseActivity() {

    interface WalletWebViewListener {
        fun getUpdatedIntent(intentId: String)
        fun intentCanceled()
    }

    companion object {
        private const val URL = "url"
        private const val INTENT_ID = "intentId"

        // A listener cannot travel inside an Intent, so the one that opened the page is kept here
        // until the page reports back.
        private var listener: WalletWebViewListener? = null

        fun getInstance(activity: Activity, url: String, intentId: String, listener: WalletWebViewListener) {
            this.listener = listener
            activity.startActivity(
                Intent(activity, WalletBrowserActivity::class.java)
                    .putExtra(URL, url)
                    .putExtra(INTENT_ID, intentId)
            )
        }
    }

    private var returned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(URL)
        val intentId = intent.getStringExtra(INTENT_ID) ?: ""

        val webView = WebView(this)
        setContentView(webView, ViewUtils.frameMatchMatch())
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!Utils.isReturnUrl(url, request.url)) return false
                returned = true
                listener?.getUpdatedIntent(intentId)
                finish()
                return true
            }
        }
        url?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        // Only a page that is closed for good ends the intent; a page rebuilt after a
        // configuration change keeps it.
        if (isFinishing) {
            if (!returned) listener?.intentCanceled()
            listener = null
        }
        super.onDestroy()
    }
}
