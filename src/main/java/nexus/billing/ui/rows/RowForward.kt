/*
 * Builds a clickable horizontal row with an icon, a one-line label and a SwitchCompat, where a tap
 * anywhere on the row flips the switch. init sets the R.string.forward_to_app label and the
 * forwarding icon as defaults. showData then replaces both with the Descriptions title and icon,
 * falling back to R.string.service and ic_plan_service.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Descriptions
import nexus.billing.ui.loadImage

class RowForward(var ctx: Context): LinearLayout(ctx) {
    val icon: ImageView
    val nameTv: TextView
    val forwardSwitch: SwitchCompat

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Theme.dp(4f), 0, Theme.dp(4f))
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        isClickable = true

        icon = ImageView(ctx)
        addView(icon, ViewUtils.linearParams(30,30))
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        icon.setImageResource(R.drawable.ic_forwarding)

        nameTv = TextView(ctx)
        // A width of 0 with a weight of 1 makes the label fill the space between the icon and the
        // switch, so the switch stays at the end.
        addView(nameTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTv.isSingleLine = true
        nameTv.setText(R.string.forward_to_app)
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setPadding(Theme.dp(7f), 0, Theme.dp(5f), 0)

        forwardSwitch = SwitchCompat(ctx)
        addView(forwardSwitch, ViewUtils.linearWrapWrap())
        // A color of 0 is fully transparent.
        forwardSwitch.setBackgroundColor(0)
        forwardSwitch.setTextColor(Theme.getColor("key_rowTextBlack"))
        // This setter takes the size in sp.
        forwardSwitch.textSize = 18f

        // A ColorStateList uses the first state set that matches. The empty set matches every
        // state, so it must come after state_checked: checked thumbs take the primary color and
        // all others are grey.
        DrawableCompat.setTintList(
            forwardSwitch.thumbDrawable, ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(
                    Theme.getColor("key_primaryColor"),
                    Theme.getColor("key_greyColor")
                )
            )
        )
        // The row's click toggles the switch, so a tap on the label or icon changes the checked
        // state just like a tap on the switch.
        setOnClickListener {forwardSwitch.toggle()}

    }

    fun showData(description: Descriptions) {
        // This overwrites the forward_to_app text set in init. A null title gives
        // R.string.service.
        nameTv.text = description.title ?: ctx.getString(R.string.service)
        // The fallback icon is set whenever the let block gives null, which includes a null
        // description icon.
        description.icon?.let { loadImage(it, icon) } ?: run { icon.setImageResource(R.drawable.ic_plan_service) }
    }
}
