/*
 * Lays out one voice-mail row, with a round download button on the left and a clickable name area
 * that holds the title text and a hidden check mark. The constructor only builds the views.
 * Callers use the public fields to set text, images, visibility and click handling.
 */
package nexus.billing.ui.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.ViewUtils
import nexus.billing.R

@SuppressLint("ViewConstructor")
class RowVoiceMail(ctx: Context) : LinearLayout(ctx) {
    val actionBtn: ImageView
    val tvName: TextView
    val check: ImageView
    val nameLyt: LinearLayout


    init {
        val p10 = dp(10F)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Only the right side is padded, so the action button sits close to the left edge.
        setPadding(0, 0, p10, 0)

        gravity = Gravity.CENTER_VERTICAL
        // The row sets its own match-width, wrap-height params, so it is sized this way even if a
        // parent adds it without params.
        layoutParams = ViewUtils.linearMatchWrap()

        actionBtn = ImageView(ctx)
        val aLp = ViewUtils.linearParams(40, 40)
        aLp.setMargins(dp(3F), dp(1F), dp(3F), dp(1F))
        addView(actionBtn, aLp)
        actionBtn.setColorFilter(Color.WHITE)
        actionBtn.setImageResource(R.drawable.ic_download)
        // A circle in the translucent black colour sits behind the white-tinted download icon.
        actionBtn.background = ViewUtils.getCircle(
            ctx.resources.getColor(R.color.black_transparent),
            0
        )
        actionBtn.setPadding(dp(5F), 0, dp(5F), 0)

        nameLyt = LinearLayout(ctx)
        nameLyt.orientation = HORIZONTAL
        addView(nameLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        nameLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        nameLyt.gravity = Gravity.CENTER_VERTICAL
        // Clickable, so the selectable background shows press feedback across the whole name area.
        nameLyt.isClickable = true

        tvName = TextView(ctx)
        nameLyt.addView(tvName, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        tvName.setTextColor(Theme.getColor("key_rowTextBlack"))
        // The 50dp minimum height of the title sets the least height of the row.
        tvName.minHeight = dp(50F)
        tvName.gravity = Gravity.CENTER_VERTICAL
        tvName.setPadding(p10, 0, p10, 0)
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)

        check = ImageView(ctx)
        nameLyt.addView(check, ViewUtils.linearParams(20, 20))
        check.setColorFilter(Theme.getColor("key_primaryColor"))
        check.setImageResource(R.drawable.ic_done)
        // Hidden until a caller makes it visible, for example to mark the chosen entry.
        check.visibility = GONE

    }
}
