/*
 * Builds a clickable card row with a square icon area on the left, a column of name, status and
 * description text, and a trailing arrow. All child views are created in the constructor and
 * exposed as public fields, so callers fill in images and text directly after constructing the
 * row. The whole card is the click target and shows the theme's selectable drawable as foreground
 * feedback. The status line starts hidden, and a caller has to make it visible.
 */
package nexus.passport.ui.rows

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.passport.R

class RowPassportItem(ctx: Context) : CardView(ctx) {

    /**
     * Main icon. It is tinted with the theme's row text colour in the constructor, so any image
     * set later is drawn in that colour.
     */
    @JvmField
    val imageView: ImageView
    /**
     * Small badge drawn over the end edge of the icon area; no image is set for it here.
     */
    @JvmField
    val imgState: ImageView
    @JvmField
    val tvName: TextView
    @JvmField
    val tvStatus: TextView
    @JvmField
    val tvDesc: TextView
    @JvmField
    val arrow: ImageView
    private val content: LinearLayout = LinearLayout(ctx)

    init {
        val typeface: Typeface = Theme.font_2
        val theme = Theme
        val p5 = theme.dp(5f)
        background = ViewUtils.getRect(theme.getColor("key_blockView"), Theme.dp(5f))
        radius = theme.dp(15f).toFloat()
        cardElevation = theme.dp(1f).toFloat()
        // Clickability and the ripple foreground sit on the card itself, so a listener set on this
        // view receives taps anywhere on the row.
        isClickable = true
        isFocusable = true
        foreground = ContextCompat.getDrawable(context, ViewUtils.selectableResId(context))
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        addView(
            content, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        content.setPadding(theme.dp(10f), theme.dp(5f), theme.dp(10f), theme.dp(5f))
        // The frame lets the badge overlap the icon: both share the same 40dp box, with the icon
        // centred and the badge pinned to the end edge.
        val frameImg = FrameLayout(ctx)
        content.addView(frameImg, theme.dp(40f), theme.dp(40f))
        imageView = ImageView(ctx)
        imageView.setColorFilter(theme.getColor("key_rowTextBlack"))
        frameImg.addView(imageView, ViewUtils.frameParams(35, 35, Gravity.CENTER))
        imgState = ImageView(ctx)
        frameImg.addView(
            imgState,
            ViewUtils.frameParams(12, 12, Gravity.END)
        )
        // The white circle behind the badge, with 1dp padding on each side, leaves a thin white
        // ring around whatever badge image a caller sets.
        imgState.background = ViewUtils.getCircle(Color.WHITE)
        val sizeIv: Int = theme.dp(1f)
        imgState.setPadding(sizeIv, sizeIv, sizeIv, sizeIv)
        val tvLayouts = LinearLayout(ctx)
        tvLayouts.setPadding(0, 0, p5, 0)
        // Weight 1 lets the text column absorb the width left between the icon frame and the
        // arrow, and the left margin separates it from the icon.
        val lytLp =
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f)
        lytLp.setMargins(theme.dp(10f), 0, 0, 0)
        content.addView(tvLayouts, lytLp)
        tvLayouts.orientation = LinearLayout.VERTICAL
        tvName = TextView(ctx)
        tvLayouts.addView(tvName, ViewUtils.linearMatchWrap())
        tvName.setTextColor(theme.getColor("key_primaryColor"))
        tvName.setSingleLine(true)
        tvName.ellipsize = TextUtils.TruncateAt.END
        tvName.setSingleLine(true)
        tvName.setTextSize(Dimension.SP, 16f)
        tvName.setTypeface(typeface, Typeface.BOLD)
        tvStatus = TextView(ctx)
        tvLayouts.addView(
            tvStatus,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        tvStatus.setTextColor(theme.getColor("key_rowTextBlack"))
        tvStatus.setTextSize(Dimension.SP, 14f)
        // Hidden by default, so it takes no space until a caller shows it.
        tvStatus.visibility = GONE
        tvStatus.setTypeface(typeface, Typeface.BOLD)
        tvDesc = TextView(ctx)
        tvLayouts.addView(
            tvDesc,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        tvDesc.setTextColor(theme.getColor("key_textSecondaryColor"))
        tvDesc.setTextSize(Dimension.SP, 14f)
        tvDesc.setTypeface(typeface)
        arrow = ImageView(ctx)
        content.addView(
            arrow,
            FrameLayout.LayoutParams(theme.dp(25f), theme.dp(25f))
        )
        arrow.setImageResource(R.drawable.ic_arrow_right)
        // SRC_IN keeps the arrow drawable's shape and replaces only its colour with the primary
        // colour.
        arrow.setColorFilter(theme.getColor("key_primaryColor"), PorterDuff.Mode.SRC_IN)
    }
}
