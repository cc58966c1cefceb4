/*
 * Displays a selectable row inside a rounded block, made of an icon, a name, a value aligned to
 * the end and a trailing grey arrow. The outer LinearLayout draws the rounded background from
 * ViewUtils.getRect. A flat, transparent CardView with the same 15dp radius holds the inner row,
 * so its pressed highlight follows those rounded corners. The view sets up only styling and leaves
 * the caller to fill the text and the icon through the three public fields.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.wallet.utils.Utils

class SourceView(ctx: Context) : LinearLayout(ctx) {

    /**
     * These are assigned once in init, and callers write their content directly.
     */
    var nameTv: TextView
    var valueTv: TextView
    var iconView: ImageView

    init {
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(15f))
        val card = CardView(context)
        addView(card, ViewUtils.linearMatchWrap())
        card.cardElevation = 0f
        card.background = ColorDrawable(Color.TRANSPARENT)
        card.radius = Theme.dp(15f).toFloat()
        val contentLyt = LinearLayout(ctx)
        card.addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = LinearLayout.HORIZONTAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        // Because the inner row is clickable and focusable, it takes the touch and shows the
        // selectable background's pressed feedback.
        contentLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        contentLyt.isClickable = true
        contentLyt.isFocusable = true
        contentLyt.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(10f), Theme.dp(10f))
        iconView = ImageView(ctx)
        iconView.setPadding(Utils.dp(2f), 0, Utils.dp(2f), 0)
        iconView.scaleType = ImageView.ScaleType.CENTER_CROP
        contentLyt.addView(iconView, ViewUtils.linearParams(100, 55))
        val line = LinearLayout(ctx)
        line.orientation = LinearLayout.HORIZONTAL
        // The -2 values mean wrap content, and weight 1 gives this line all the space between the
        // icon and the arrow.
        contentLyt.addView(line, LayoutParams(-2, -2, 1f))
        nameTv = TextView(ctx)
        // Zero width with weight 1 lets the name fill the line and pushes valueTv to the end. The
        // 15dp start margin separates the name from the icon.
        line.addView(nameTv, ViewUtils.linearParams(0, -2, 1f).apply { setMargins(Utils.dp(15f), 0, 0, 0) })
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.typeface = Theme.font_2
        // The minimum height of 50dp sets the least height of the whole row, even when the name is
        // short.
        nameTv.minHeight = Utils.dp(50f)
        nameTv.gravity = Gravity.CENTER_VERTICAL
        valueTv = TextView(ctx)
        // The value keeps its natural width, and its 10dp end padding leaves a gap before the
        // arrow.
        line.addView(valueTv, -2, -2)
        valueTv.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        valueTv.setPadding(0, 0, Utils.dp(10f), 0)
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        valueTv.setTextColor(Theme.getColor("key_textContentColor"))
        valueTv.typeface = Theme.font_2
        // The arrow is only decorative: it gets no listener and is tinted grey.
        val arr = ImageView(ctx)
        contentLyt.addView(arr, ViewUtils.linearParams(25, 25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }
}
