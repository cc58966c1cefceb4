/*
 * Intro screen for setting up a passcode. It builds its whole layout in code: a scrolling vertical
 * column holding an illustration, a centred description and one rounded button. The button hands
 * off to EditLockActivity with the "new" mode string.
 */
package us.jalrelin.app.ui.lock

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class StartLockActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setActivityTitle(getString(R.string.password_text), true)

		// Pixel sizes are converted from dp once and reused below for margins and padding.
		val p10 = AndroidUtils.dp(10f)
		val p30 = AndroidUtils.dp(30f)

		val scrollView = ScrollView(this).apply {
			layoutParams = ViewUtils.scrollMatchMatch()
			isVerticalScrollBarEnabled = false
			// isFillViewport stretches the column to at least the screen height, even when its
			// content is shorter.
			isFillViewport = true
			setBackgroundColor(theme.getColor("key_whiteBackground"))
		}

		setContentView(scrollView)

		val rootView = LinearLayout(this)
		rootView.orientation = LinearLayout.VERTICAL
		scrollView.addView(rootView, ViewUtils.scrollMatchMatch())

		val img = ImageView(this)
		img.setImageResource(R.drawable.passcode_img)
		val iLp = ViewUtils.linearMatchWrap()
		iLp.setMargins(p30, p30, p30, p30)
		rootView.addView(img, iLp)
		// adjustViewBounds keeps the image's aspect ratio while its width comes from the
		// match-parent layout params.
		img.adjustViewBounds = true
		img.setPadding(p30, 0, p30, 0)

		val enterTv = TextView(this).apply {
			rootView.addView(this, ViewUtils.linearMatchWrap())
			typeface = AppUtils.getFont()
			setText(R.string.start_lock_desc)
			setTextColor(theme.getColor("key_rowTextBlack"))
			textSize = 18f
			gravity = Gravity.CENTER
			setPadding(p10, 0, p10, p30)
		}

		val btnOk = Button(this).apply {
			setText(R.string.use_code)
			setTextColor(Color.WHITE)
			textSize = 18f
			setPadding(AndroidUtils.dp(25f), 0, AndroidUtils.dp(25f), 0)
			background = ViewUtils.getRect(theme.getColor("key_primaryColor"), p10)
		}

		// The button keeps its natural width, gets a fixed 45 dp height and zero weight, and is
		// centred horizontally.
		val bLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				AndroidUtils.dp(45f), 0f)
		bLp.setMargins(0, p30, 0, p10)
		bLp.gravity = Gravity.CENTER_HORIZONTAL
		rootView.addView(btnOk, bLp)

		btnOk.setOnClickListener {
			EditLockActivity.getInstance(this, "new")
			// Finishing right after the hand-off takes this intro screen off the back stack, so
			// returning from the editor does not show it again.
			finish()
		}


	}



}
