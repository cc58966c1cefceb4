package nexus.wallet.ui.dialogs

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import nexus.core.NCPCore
import nexus.wallet.R
import nexus.wallet.utils.Utils

/**
 * Watches the top-up dialog's web view. When the intent's page goes to its return address, the
 * form comes back and the new state of the intent is fetched.
 */
internal class TopUpWebViewClient(private val dialog: TopUpDialog) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val intent = dialog.intentObject ?: return false
        // The page shown is the one resolveIntent made for this intent.
        val pageUrl = Utils.generateIntentUrl(intent.id, NCPCore.getInstance().currentAccount?.accountId ?: "")
        if (!Utils.isReturnUrl(pageUrl, request.url)) return false
        dialog.webView?.visibility = View.GONE
        dialog.vertContent.visibility = View.VISIBLE
        dialog.closeBtn.setImageResource(R.drawable.ic_close)
        dialog.getIntentUpdate(intent.id)
        return true
    }
}
