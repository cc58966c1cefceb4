/*
 * Shows one web page in a full-screen WebView under a themed toolbar, started through getInstance
 * with a URL extra. onCreate builds the layout in code, reads the URL and closes the screen at
 * once if it is missing or empty, then installs a WebViewClient that keeps every navigation inside
 * this view. The page start, finish and error callbacks show or hide the progress bar and call
 * invalidateOptionsMenu, so onPrepareOptionsMenu re-enables the Back and Forward items from the
 * WebView's history. The hardware back key also walks that history before falling back to the
 * default handling.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

import kotlin.jvm.JvmStatic

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore

class WebViewActivity : BaseActivity(false) {

    private lateinit var myWebView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * X position saved on ACTION_DOWN; later move, up and cancel events are rewritten to this x,
     * so the page can only scroll vertically.
     */
    private var downX = 0f

    /**
     * Item ids for the overflow menu, added in onCreateOptionsMenu, looked up in
     * onPrepareOptionsMenu and matched in onOptionsItemSelected.
     */
    private val MENU_BACK = 1
    private val MENU_FORWARD = 2


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootLayout = CoordinatorLayout(this)
        setContentView(rootLayout, ViewUtils.frameMatchMatch())
        rootLayout.setBackgroundColor(theme.getColor("key_mainBackground"))

        val appBar = AppBarLayout(this)
        rootLayout.addView(appBar, ViewUtils.coordinatMatchWrap())
        appBar.setBackgroundColor(theme.getColor("key_primaryColor"))

        appBar.context.setTheme(nexus.appui.R.style.AppTheme_AppBarOverlay)
        val toolbar = Toolbar(this)

        // -1 is MATCH_PARENT for the width and the height is 56dp; SCROLL_FLAG_SCROLL lets the
        // toolbar scroll away with the content.
        val alp = AppBarLayout.LayoutParams(-1, Theme.dp(56f))
        alp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        appBar.addView(toolbar, alp)
        toolbar.popupTheme = nexus.appui.R.style.AppTheme_PopupOverlay
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.elevation = 10f
        }
        // Falls back to the chats tab string when applicationName is empty.
        setActivityTitle(if (NCPCore.applicationName.isEmpty()) getString(nexus.chatui.R.string.tab_chats) else NCPCore.applicationName, true)

        myWebView = WebView(this)
        val clp = ViewUtils.coordinatMatchMatch()
        // ScrollingViewBehavior places the WebView below the app bar and ties its scrolling to the
        // toolbar's scroll flag.
        clp.behavior = AppBarLayout.ScrollingViewBehavior(this, null)
        rootLayout.addView(myWebView, clp)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)

        val plp = ViewUtils.coordinatMatchWrap()
        // The negative 7dp top margin shifts the horizontal bar upward, and it gets the same
        // scrolling behavior as the WebView.
        plp.setMargins(0, Theme.dp(-7f), 0, 0)
        plp.behavior = AppBarLayout.ScrollingViewBehavior(this, null)
        rootLayout.addView(progressBar, plp)

        // Hidden until onPageStarted shows it.
        progressBar.isIndeterminate = true
        progressBar.visibility = View.GONE

        val urlmsg = intent.getStringExtra(EXTRA_URL)
        intent.getStringExtra(EXTRA_UUID)

        // With no usable URL the activity finishes before a client is attached or anything is
        // loaded.
        if (urlmsg == null || TextUtils.isEmpty(urlmsg)) {
            finish()
            return
        }

        myWebView.webChromeClient = WebChromeClient()
        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                invalidateOptionsMenu()
            }

            // Both overloads reload the requested URL in this same WebView and return true, so
            // links stay here rather than opening another app; the String form is the one used on
            // older API levels.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                myWebView.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                // Once the page has loaded, the activity title is replaced by the page's own
                // title.
                title = view.title
                invalidateOptionsMenu()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressBar.visibility = View.GONE
                invalidateOptionsMenu()
                // The offline message replaces the page only when there is no connection; other
                // load errors leave the WebView's own content.
                if (!ViewUtils.isInternetConnected(this@WebViewActivity)) {
                    view.loadData("<br><center><h2>" + getString(nexus.chatui.R.string.network_offline) + "<h2></center>", "text/html", "utf-8")
                }
            }
        }

        // Clearing the history before the first load means canGoBack starts false, so the Back
        // item starts disabled.
        myWebView.clearCache(true)
        myWebView.clearHistory()

        myWebView.settings.javaScriptEnabled = true
        myWebView.isHorizontalScrollBarEnabled = false

        // Events with more than one pointer are consumed, which blocks pinch gestures;
        // single-pointer events return false so the WebView still receives them.
        myWebView.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.pointerCount > 1) {
                return@OnTouchListener true
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // memorize the original position of the pointer
                    downX = event.x

                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // keep the horizontal position fixed
                    event.setLocation(downX, event.y)
                }
            }
            false
        })
        myWebView.loadUrl(urlmsg)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_BACK, 0, nexus.chatui.R.string.action_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_FORWARD, 0, nexus.chatui.R.string.action_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // onCreate can finish early without assigning myWebView, so this check avoids an
        // UninitializedPropertyAccessException when the menu is prepared.
        if (::myWebView.isInitialized) {
            menu.findItem(MENU_BACK).isEnabled = myWebView.canGoBack()
            menu.findItem(MENU_FORWARD).isEnabled = myWebView.canGoForward()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button closes the screen; Back and Forward only move when history
        // allows it.
        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == MENU_BACK) {
            if (myWebView.canGoBack()) {
                myWebView.goBack()
            }
        } else if (item.itemId == MENU_FORWARD) {
            if (myWebView.canGoForward()) {
                myWebView.goForward()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first steps back through the page history, and only when there is none left does
        // the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
            myWebView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        const val TAG = "WebViewActivity"
        private const val EXTRA_URL = "url"
        private const val EXTRA_UUID = "uuid"
        private const val EXTRA_HEADER = "header"

        @JvmStatic
        fun getInstance(activity: Activity, url: String, billingUuid: String? = null, addHeader: Boolean = false, reqCode: Int = 0) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_UUID, billingUuid)
            intent.putExtra(EXTRA_HEADER, addHeader)
            activity.startActivityForResult(intent, reqCode)
        }
    }
}
