package nexus.chatui.widgets.rows

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

class ImgWithName(val ctx: Context, val mainHeight: Int) : LinearLayout(ctx) {
    val iconView: ImageView
    val nameTv: TextView

    init {
        setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
        setClickable(true)
        setFocusable(true)
        // 1 is CENTER_HORIZONTAL here and VERTICAL for orientation.
        setGravity(1)
        setOrientation(1)
        iconView = ImageView(ctx)
        // Weights 0.6 and 0.4 split the height between icon and name.
        addView(iconView, ViewUtils.linearParams(-2, 0, 0.6f))
        val padding = Theme.dp(5.0f)
        iconView.setPadding(padding, padding, padding, padding)
        iconView.setBackground(ViewUtils.getCircle(Theme.getColor("key_primaryColor")))
        // -1 is opaque white, tinting the icon over the coloured circle.
        iconView.setColorFilter(-1)
        iconView.setAdjustViewBounds(true)
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_primaryColor"))
        nameTv.setTypeface(Theme.font_2)
        // 17 is Gravity.CENTER.
        nameTv.setGravity(17)
        // Text shrinks from 17 to 1 in steps of 1; unit 2 is SP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameTv, 1, 17, 1, 2)
        nameTv.setPadding(0, Theme.dp(2.0f), 0, 0)
        nameTv.setAllCaps(false)
        addView(nameTv, ViewUtils.linearParams(-1, 0, 0.4f))
    }

    /**
     * The setter never runs for the initial true, so init applies the active colours itself.
     */
    var isActive: Boolean = true
        set(value) {
            field = value
            setEnabled(value)
            iconView.setBackground(ViewUtils.getCircle(Theme.getColor(if (value) "key_primaryColor" else "key_greyColor")))
            nameTv.setTextColor(Theme.getColor(if (!value) "key_greyColor" else "key_primaryColor"))
        }
}
