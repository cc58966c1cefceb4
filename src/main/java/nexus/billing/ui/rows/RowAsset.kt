/*
 * A clickable horizontal row with an icon, a number text and a grey arrow. showAsset sets only the
 * text, while AssetsView's adapter puts the downloaded service icon into the public icon view.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.assets.Asset
import nexus.core.extentions.toDisplayNumber

internal class RowAsset(ctx: Context) : LinearLayout(ctx){

    lateinit var numberTv: TextView
    lateinit var arr: ImageView
    lateinit var icon: ImageView

    init {
        // The row sets its own match-width, wrap-height params so it fills the RecyclerView's
        // width.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ViewUtils.selectableResId(context))
        isClickable = true
        isFocusable = true
        val p = Theme.dp(10f)
        setPadding(p, p, p, p)

        icon = ImageView(ctx)
        // This is the default image, which stays until AssetsView loads the service icon into this
        // view. The tint below also applies to the loaded image.
        icon.setImageResource(R.drawable.ic_plan_number)
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        addView(icon, ViewUtils.linearParams(25, 25))

        numberTv = TextView(context)
        // Width 0 with weight 1 gives the text all the space between the icon and the arrow; a
        // long number is cut off at the end.
        addView(numberTv, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        numberTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        numberTv.textSize = 17f
        numberTv.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        numberTv.gravity = Gravity.START
        numberTv.setSingleLine(true)
        numberTv.setEllipsize(TextUtils.TruncateAt.END)
        numberTv.setTypeface(Theme.font_2)

        arr = ImageView(ctx)
        addView(arr, ViewUtils.linearParams(15, 15))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }

    /**
     * Only the text changes, so a recycled row keeps whatever image was loaded into its icon
     * before.
     */
    fun showAsset(asset: Asset) {
        numberTv.text = asset.number.toDisplayNumber()
    }

}
