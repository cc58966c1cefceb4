/*
 * Shows one spending limit as a card with an icon, a title beside the total limit, a horizontal
 * progress bar, and two columns that pair captions with the used and remaining amounts. The
 * constructor builds the whole view tree once and keeps references only to the six views whose
 * content changes. The title, amounts and icon stay empty until setData fills all six from a
 * single limit, spent amount and currency. The bar's drawable is built from the theme's primary
 * color and a variant of it made by Theme.addTrans.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.Currency
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.utils.Utils
import nexus.billing.ui.getProgressBg

/**
 * ctx is kept as a property and handed to CardView, while the child views are created with the
 * inherited context property.
 */
class LimitView(val ctx: Context): CardView(ctx) {

    /**
     * The icon is tinted with the primary color here, so any resource later given to setData is
     * drawn in that color.
     */
    private val image: ImageView
    private val titleTv: TextView
    private val limitTv: TextView
    /**
     * Its max and progress are both set in setData.
     */
    private val progress: ProgressBar
    private val spentTv: TextView
    private val leftTv: TextView

    init {
        // This 10dp value is reused for the card's inner padding, the gap between the icon and the
        // text column, and the margin above the bar.
        val p = Utils.dp(10f)
        setCardBackgroundColor(Theme.getColor("key_whiteBackground"))
        radius = Utils.dp(8f).toFloat()
        cardElevation = Utils.dp(2f).toFloat()
        val content = LinearLayout(context)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        content.setPadding(p, p, p, p)
        addView(content, ViewUtils.cardMatchWrap())
        image = ImageView(context)
        image.setColorFilter(Theme.getColor("key_primaryColor"))
        content.addView(image, ViewUtils.linearParams(50, 50))
        val vertLyt = LinearLayout(context)
        vertLyt.orientation = LinearLayout.VERTICAL
        vertLyt.setPadding(p, 0, 0, 0)
        content.addView(vertLyt, ViewUtils.linearMatchWrap())
        val titleLyt = LinearLayout(context)
        titleLyt.orientation = LinearLayout.HORIZONTAL
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        vertLyt.addView(titleLyt, ViewUtils.linearMatchWrap())
        titleTv = TextView(context)
        // Zero width with weight 1 lets the title take all the space that limitTv leaves, which
        // pushes the limit to the end of the row.
        titleLyt.addView(titleTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        limitTv = TextView(context)
        titleLyt.addView(limitTv, ViewUtils.linearWrapWrap())
        limitTv.setTypeface(Theme.font_2, Typeface.BOLD)
        limitTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        limitTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Progressbar
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        progress.isIndeterminate = false
        // getProgressBg receives the variant from Theme.addTrans first and the plain primary color
        // second.
        progress.progressDrawable = getProgressBg(
            Theme.addTrans(Theme.getColor("key_primaryColor"), 50),
            Theme.getColor("key_primaryColor")
        )
        // The bar is 6dp tall and spans the column, with p above it and 8dp below it before the
        // captions.
        vertLyt.addView(progress, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp(6f), 0f).apply {
            setMargins(0, p, 0, Theme.dp(8f))
        })
        // This caption row and limitsLyt below it both use two columns of equal weight,
        // start-aligned and end-aligned, so each caption sits directly above its amount.
        val spentsLyt = LinearLayout(context)
        spentsLyt.orientation = LinearLayout.HORIZONTAL
        vertLyt.addView(spentsLyt, ViewUtils.linearMatchWrap())
        val spentTitleTv = TextView(context)
        spentsLyt.addView(spentTitleTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        spentTitleTv.typeface = Theme.font_2
        spentTitleTv.setPadding(0, 0, Theme.dp(5f), 0)
        spentTitleTv.text = context.getString(R.string.used_limit)
        spentTitleTv.setTextColor(Theme.getColor("key_greyColor"))
        spentTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val leftTitleTv = TextView(context)
        spentsLyt.addView(leftTitleTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        leftTitleTv.typeface = Theme.font_2
        leftTitleTv.text = context.getString(R.string.available_limit)
        leftTitleTv.setPadding(0, 0, Theme.dp(5f), 0)
        leftTitleTv.gravity = Gravity.END
        leftTitleTv.setTextColor(Theme.getColor("key_greyColor"))
        leftTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        val limitsLyt = LinearLayout(context)
        limitsLyt.orientation = LinearLayout.HORIZONTAL
        vertLyt.addView(limitsLyt, ViewUtils.linearMatchWrap())

        // spentTv and leftTv mirror the two caption columns and are filled only by setData.
        spentTv = TextView(context)
        limitsLyt.addView(spentTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        spentTv.setTypeface(Theme.font_2, Typeface.BOLD)
        spentTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        spentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        leftTv = TextView(context)
        limitsLyt.addView(leftTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        leftTv.setTypeface(Theme.font_2, Typeface.BOLD)
        leftTv.gravity = Gravity.END
        leftTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        leftTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    /**
     * The limit, the amount spent and their difference are formatted with the same currency. For
     * example, limit 1000 and spent 300 show 1000 and 300, show 700 as left, and fill the bar to
     * 700/1000, which is 70%.
     */
    fun setData(icon: Int, title: String, limit: Int, spent: Int, currency: Currency) {
        image.setImageResource(icon)
        // The max must be set before the progress because ProgressBar clamps progress to the
        // current max. If the order were reversed, 700 would be clamped to the default max of 100,
        // and then a max of 1000 would show 10%.
        progress.max = limit
        titleTv.text = title
        limitTv.text = formattedAmount(limit, currency)
        spentTv.text = formattedAmount(spent, currency)
        // left becomes negative when spent exceeds limit, and it is passed to formattedAmount as
        // it is.
        val left = limit - spent

        leftTv.text = formattedAmount(left, currency)
        // The bar shows the remaining share. A negative left is clamped by ProgressBar to 0, which
        // gives an empty bar.
        progress.progress = left
    }
}
