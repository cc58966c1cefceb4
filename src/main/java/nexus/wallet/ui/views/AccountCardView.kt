/*
 * Builds a rounded card row in code: a logo, a text column with a bold name line and a grey
 * secondary line, and a trailing arrow. Views are created once in init, and either showData
 * overload then fills them, from a profile source or from a source with its description.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.utils.Utils
import nexus.wallet.utils.loadImage

class AccountCardView(val ctx: Context) : LinearLayout(ctx) {

	val logoView: ImageView
	val nameTv: TextView
	val balanceTv: TextView
	val arr: ImageView

	init {

		// Ten dp in pixels, used for the card padding, logo margins and the text column's end
		// padding.
		val p10 = Utils.dp(10f)

		this.orientation = HORIZONTAL
		this.gravity = Gravity.CENTER_VERTICAL
		this.setPadding(p10, p10, p10, p10)

		this.logoView = ImageView(ctx).also {
			val iLp = ViewUtils.linearParams(45, 45).apply {
				marginStart = p10
				marginEnd = p10
			}
			addView(it, iLp)
		}

		this.background =
			ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_greyColor"), 50), Utils.dp(8f))

		val line = LinearLayout(ctx)
		// Zero width with weight 1 lets the text column take all space left between logo and
		// arrow.
		addView(line, ViewUtils.linearParams(0, -2, 1f))
		line.setPadding(0, 0, p10, 0)
		line.orientation = VERTICAL

		nameTv = TextView(ctx).also {
			line.addView(it, ViewUtils.linearMatchWrap())
			// One line with an end ellipsis keeps long titles from making the card taller.
			it.maxLines = 1
			it.ellipsize = TextUtils.TruncateAt.END
			it.setTextColor(Theme.getColor("key_rowTextBlack"))
			it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
			it.setTypeface(Theme.font_2, Typeface.BOLD)
		}

		balanceTv = TextView(ctx).also {
			line.addView(it, ViewUtils.linearMatchWrap())
			it.maxLines = 1
			it.ellipsize = TextUtils.TruncateAt.END
			it.setTextColor(Theme.getColor("key_greyColor"))
			it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
			it.typeface = Theme.font_2
		}


		// Starts hidden, and nothing here shows it, so callers set arr visible when they need it.
		this.arr = ImageView(ctx).also {
			it.setImageResource(R.drawable.ic_arrow_right)
			it.visibility = GONE
			it.setColorFilter(Theme.getColor("key_primaryColor"))
			this.addView(it, ViewUtils.linearParams(25, 25))
		}

	}

	fun showData(profileSource: ProfileSourceObject) {

		nameTv.text = profileSource.sourceInfo.title

		// The secondary line uses the first value present: the formatted balance, else a masked
		// card ending such as "···· 1234" built from last4; if neither exists, the line is hidden.
		profileSource.balance?.let { balance ->
			balanceTv.text = formattedAmount(
				balance,
				profileSource.currency
			)
			balanceTv.visibility = VISIBLE

		} ?: profileSource.display?.card?.info?.last4?.let { last ->
			balanceTv.text = "···· $last"
			balanceTv.visibility = VISIBLE

		} ?: let {
			balanceTv.visibility = GONE
		}

		// A logo URL is loaded and the logo is made visible; with no URL, the ic_tamos drawable is
		// shown instead.
		profileSource.sourceInfo.logo?.also { logoUrl ->
			loadImage(logoUrl, logoView)
			logoView.visibility = VISIBLE

		} ?: let {
			logoView.setImageResource(R.drawable.ic_tamos)
		}

	}

	/**
	 * The title falls back to the raw source type when the description has none.
	 */
	fun showData(source: Source, detail: Descriptions) {

		nameTv.text = detail.title ?: source.type

		detail.logo?.also { logoUrl ->
			loadImage(logoUrl, logoView)
		} ?: let {
			logoView.setImageResource(R.drawable.ic_tamos)
		}

		// Always hidden, so a card filled earlier by the other overload keeps no stale balance.
		balanceTv.visibility = GONE
	}

}
