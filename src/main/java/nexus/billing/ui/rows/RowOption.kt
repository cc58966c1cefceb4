/*
 * Builds a clickable horizontal row with an icon, a one-line name, a value text and a right arrow.
 * The init block builds and styles the views. showData takes an optional DescriptionObject and
 * sets the name and icon from it, falling back to R.string.service and ic_plan_service when it or
 * its fields are null.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage

class RowOption(var ctx: Context): LinearLayout(ctx) {
    val icon: ImageView
    val nameTv: TextView
    val valueTv: TextView
    val arr: ImageView


    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Theme.dp(3f), 0, Theme.dp(3f))
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        isClickable = true

        icon = ImageView(ctx)
        addView(icon, ViewUtils.linearParams(30,30))
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        // This internet icon only shows until the first showData call, which always replaces it
        // with a loaded icon or ic_plan_service.
        icon.setImageResource(R.drawable.ic_plan_internet)

        nameTv = TextView(ctx)
        // A width of 0 with a weight of 1 makes the name take the free space, which pushes the
        // value text and the arrow to the right.
        addView(nameTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setPadding(Theme.dp(7f), 0, Theme.dp(5f), 0)

        valueTv = TextView(ctx)
        addView(valueTv, ViewUtils.linearWrapWrap())
        valueTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        valueTv.isSingleLine = true
        // The value text wraps its content and stays on one line, ending in an ellipsis if it is
        // cut short.
        valueTv.ellipsize = TextUtils.TruncateAt.END

        arr = ImageView(ctx)
        addView(arr, ViewUtils.linearParams(25,25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        // The one-argument setColorFilter uses SRC_ATOP mode.
        arr.setColorFilter(Theme.getColor("key_greyColor"))

    }

    fun showData(description: DescriptionObject?) {
        // A null description or a null title shows R.string.service.
        nameTv.text = description?.title ?: ctx.getString(R.string.service)
        // The fallback icon is set whenever the let block gives null, which includes a null
        // description or a null icon.
        description?.icon?.let { loadImage(it, icon) } ?: run { icon.setImageResource(R.drawable.ic_plan_service) }
    }
}
