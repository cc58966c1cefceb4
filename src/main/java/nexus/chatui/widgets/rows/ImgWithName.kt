package nexus.chatui.widgets.rows

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

/**
 * Builds a clickable vertical tile with a round, tinted icon above a one-line-centred label.
 * isActive switches the circle and the label between the primary and grey theme colours and turns
 * the view's enabled state on or off to match.
 */
class ImgWithName(val ctx: Context, val mainHeight: Int) : LinearLayout(ctx) {
    val iconView: ImageView
    val nameTv: TextView

    init {
        setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
        setClickable(true)
        setFocusable(true)
        setGravity(Gravity.CENTER_HORIZONTAL)
        setOrientation(LinearLayout.VERTICAL)
        iconView = ImageView(ctx)
        // A height of zero with weight 0.6 gives the icon 60% of the tile's height, and -2 makes
        // its width wrap its content.
        addView(iconView, ViewUtils.linearParams(-2, 0, 0.6f))
        val padding = Theme.dp(5.0f)
        iconView.setPadding(padding, padding, padding, padding)
        iconView.setBackground(ViewUtils.getCircle(Theme.getColor("key_primaryColor")))
        // -1 is opaque white as an ARGB int, so the icon glyph draws white on the coloured circle.
        iconView.setColorFilter(-1)
        iconView.setAdjustViewBounds(true)
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_primaryColor"))
        nameTv.setTypeface(Theme.font_2)
        nameTv.setGravity(Gravity.CENTER)
        // Text shrinks from 17 to 1 in steps of 1, in SP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameTv, 1, 17, 1, TypedValue.COMPLEX_UNIT_SP)
        nameTv.setPadding(0, Theme.dp(2.0f), 0, 0)
        nameTv.setAllCaps(false)
        // -1 makes the width match the parent, and weight 0.4 gives the label the remaining 40% of
        // the height.
        addView(nameTv, ViewUtils.linearParams(-1, 0, 0.4f))
    }

    var isActive: Boolean = true
        set(value) {
            field = value
            // setEnabled(false) on this clickable view also stops click listeners from firing, so
            // an inactive tile ignores taps.
            setEnabled(value)
            iconView.setBackground(ViewUtils.getCircle(Theme.getColor(if (value) "key_primaryColor" else "key_greyColor")))
            nameTv.setTextColor(Theme.getColor(if (!value) "key_greyColor" else "key_primaryColor"))
        }
}
