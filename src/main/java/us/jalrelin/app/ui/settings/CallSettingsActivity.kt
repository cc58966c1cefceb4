/*
 * Call settings screen, built in code. A card holds one switch row that stores a number-formatting
 * preference on the current account, and a grey caption sits below the card. The row reads the
 * saved value when the screen is created and writes it back on every change. onResume can rebuild
 * the whole screen when a global recreate flag is set.
 */
package us.jalrelin.app.ui.settings

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.util.FieldKey

import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class CallSettingsActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val font = AppUtils.getFont()
		val p10 = AndroidUtils.dp(10f)
		val p20 = AndroidUtils.dp(20f)


		val scrollView = ScrollView(this).apply {
			isVerticalScrollBarEnabled = false
			isFillViewport = true
			setBackgroundColor(theme.getColor("key_mainBackground"))
		}

		setContentView(scrollView, ViewUtils.frameMatchMatch())

		setActivityTitle(getString(R.string.call_settings), true)

			val mainLinear = LinearLayout(this)
			scrollView.addView(mainLinear, ViewUtils.scrollMatchMatch())
			mainLinear.setPadding(0, p10, 0, 0)
			mainLinear.orientation = LinearLayout.VERTICAL


			val cardLp = ViewUtils.linearMatchWrap()
			// Horizontal card margins come from the shared ViewUtils value, and 10 dp is added
			// above and below.
			cardLp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)
			val formatCard = CardView(this).apply {
				mainLinear.addView(this, cardLp)
				cardElevation = AndroidUtils.dp(1f).toFloat()
				radius = ViewUtils.getCardRadius()
				setCardBackgroundColor(theme.getColor("key_blockView"))
			}

			val formatLyt = LinearLayout(this)
			formatCard.addView(formatLyt, ViewUtils.frameMatchWrap())
			formatLyt.orientation = LinearLayout.VERTICAL

			val rowFormatting = RowSettingsItem(this, true).apply {
				formatLyt.addView(this, ViewUtils.linearMatchWrap())
				setName(R.string.format_number)
				val account = NCPCore.getInstance().currentAccount
				// A null account leaves the row unchecked, because the safe call yields null and
				// comparing with true turns that into false.
				setChecked(account?.getBoolPref(FieldKey.formatNumber, false) == true)
				setOnCheckedChangeListener { _, isChecked ->
					val account = NCPCore.getInstance().currentAccount
					account?.setBoolPref(FieldKey.formatNumber, isChecked)
				}

				// Taps on the whole row, not only on its switch, go through toggle().
				setOnClickListener { toggle() }
			}


			val tvFormatInfo = TextView(this)
			// The caption is added to the outer column, outside the card, and uses the shared
			// description padding.
			mainLinear.addView(tvFormatInfo, ViewUtils.linearMatchWrap())
			tvFormatInfo.typeface = font
			tvFormatInfo.setText(R.string.format_dailed_number)
			tvFormatInfo.setTextColor(theme.getColor("key_greyColor"))
			tvFormatInfo.textSize = 14f
			tvFormatInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), p10)

	}

	override fun onResume() {
		// settingRecreated is set before AppUtils.recreate runs, so while it stays true, later
		// onResume calls skip this block. This stops the screen from recreating over and over
		// while MainController.reCreate remains set.
		if (MainController.reCreate && !AppearanceActivity.settingRecreated) {
			AppearanceActivity.settingRecreated = true
			AppUtils.recreate(this, true)
		}

		super.onResume()
	}

}
