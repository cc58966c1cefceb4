/*
 * Shows, in code, an introductory screen for changing the phone number: its own toolbar, a tinted
 * image and HTML-formatted explanation. The toolbar's "next" action, menu item 5, calls
 * ChangeNumberActivity.getInstance. This screen finishes when a RESULT_OK for
 * ChangeNumberActivity.RESULT_CODE comes back. No state is kept between these calls.
 */
package us.jalrelin.app.ui.settings.account

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.Toolbar

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chatui.widgets.chat.ChatTextView

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils

class StartChangeNumberActivity : BaseActivity(false) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = LinearLayout(this)
        rootView.orientation = LinearLayout.VERTICAL
        setContentView(rootView, ViewUtils.linearMatchMatch())
        val toolbar = Toolbar(this)
        rootView.addView(toolbar)
        toolbar.popupTheme = nexus.appui.R.style.AppTheme_PopupOverlay
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        // The toolbar becomes the support action bar so the item added in onCreateOptionsMenu is
        // shown in it.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.elevation = 10f
        }
       val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        scrollView.isFillViewport = true
        // Match-parent height inside the vertical root gives the scroll area everything below the
        // toolbar.
        rootView.addView(scrollView, ViewUtils.linearMatchMatch())
        setActivityTitle(getString(R.string.change_number), true)
        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.frameMatchMatch())
        // Together with isFillViewport, this centers the image and text vertically when they fit
        // on the screen and lets them scroll when they don't.
        mainLinear.gravity = Gravity.CENTER_VERTICAL
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.setPadding(0, AndroidUtils.dp(10f), 0, AndroidUtils.dp(10f))
        val imageView = ImageView(this)
        val imageViewParams = ViewUtils.linearParams(180, 70)
        imageViewParams.setMargins(0, AndroidUtils.dp(30f), 0, AndroidUtils.dp(30f))
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL
        mainLinear.addView(imageView, imageViewParams)
        // Bounds adjustment with FIT_CENTER keeps the drawable's aspect ratio inside the 180 by 70
        // box.
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setColorFilter(theme.getColor("key_greyColor"))
        imageView.setImageResource(R.drawable.change_number)

        val tvText = ChatTextView(this)
        mainLinear.addView(tvText, ViewUtils.linearWrapWrap())
        tvText.gravity = Gravity.CENTER
        val p = AndroidUtils.dp(30f)
        tvText.setPadding(p, p, p, p)
        tvText.setTextColor(AndroidUtils.getColorResource(R.color.color_for_content_text))
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The flags overload of Html.fromHtml exists only from API 24 (N); older devices use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tvText.text = Html.fromHtml(getString(R.string.change_number_text), Html.FROM_HTML_MODE_COMPACT)
        else
            @Suppress("DEPRECATION") tvText.text = Html.fromHtml(getString(R.string.change_number_text))

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 5 is the same constant tested in onOptionsItemSelected, so the two must change
        // together. SHOW_AS_ACTION_ALWAYS keeps it visible in the toolbar instead of the overflow
        // menu.
        menu.add(0, 5, 0, R.string.next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After calling getInstance the item is still passed to super, so the home/up handling and
        // the returned value come from the base class.
        if (item.itemId == 5) {
           ChangeNumberActivity.getInstance(this)
        }
        return super.onOptionsItemSelected(item)
    }

    // Close this screen once the change flow reports success
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, keeps this introductory screen open.
        if (requestCode == ChangeNumberActivity.RESULT_CODE && resultCode == Activity.RESULT_OK)
            finish()
    }

}
