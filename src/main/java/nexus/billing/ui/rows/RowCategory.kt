/*
 * Builds a clickable horizontal row for a plan's category: an icon, a bold one-line title with a
 * smaller description under it, and a right arrow. The init block builds and styles every child
 * view once, and showData fills them from PlanInfo.getCategoryDesc(). showData can be called again
 * to show other data, because each call writes every bound view.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.models.PlanInfo
import nexus.billing.ui.loadImage

/**
 * The four view fields are declared var but are only assigned in init, which builds every child
 * before any showData call.
 */
class RowCategory(val ctx: Context): LinearLayout(ctx) {

    var tvName: TextView
    var tvDesc: TextView
    var icon: ImageView
    var arrow: ImageView

    init {
        val mediumFontTypeface = Theme.font_2
        val p5 = Theme.dp(5f)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        setPadding(0, p5, 0, p5)

        icon = ImageView(ctx)
        // A color filter on an ImageView stays in place when its drawable changes, so icons loaded
        // later by showData are tinted too.
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        addView(icon, Theme.dp(40f), Theme.dp(40f))

        val tvLayouts = LinearLayout(ctx)
        tvLayouts.setPadding(0, 0, p5, 0)
        // The weight of 1 gives the text column all the width left over in this horizontal row,
        // which keeps the arrow, added after it, at the right edge.
        val lytLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        lytLp.setMargins(Theme.dp(10f), 0, 0, 0)
        addView(tvLayouts, lytLp)
        tvLayouts.orientation = LinearLayout.VERTICAL

        tvName = TextView(ctx)
        tvLayouts.addView(tvName, ViewUtils.linearMatchWrap())
        tvName.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvName.isSingleLine = true
        // Long titles stay on one line and end in an ellipsis; tvDesc sets no line limit, so it
        // can wrap.
        tvName.ellipsize = TextUtils.TruncateAt.END
        tvName.setPadding(0,0, 0, Theme.dp(2f))
        tvName.isSingleLine=true
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvName.setTypeface(mediumFontTypeface, Typeface.BOLD)

        tvDesc = TextView(ctx)
        tvLayouts.addView(tvDesc, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tvDesc.setTextColor(Theme.getColor("key_textSecondaryColor"))
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        tvDesc.setTypeface(mediumFontTypeface)

        arrow = ImageView(ctx)
        addView(arrow, LinearLayout.LayoutParams(Theme.dp(25f), Theme.dp(25f)))
        arrow.setImageResource(R.drawable.ic_arrow_right)
        // SRC_IN keeps the arrow's shape and fills it with the grey color.
        arrow.setColorFilter(Theme.getColor("key_greyColor"), PorterDuff.Mode.SRC_IN)
    }

    fun showData(planInfo: PlanInfo) {
        val description = planInfo.getCategoryDesc()
        // If there is no category description, or its title is null, the generic R.string.category
        // text is shown.
        tvName.text = description?.title ?: context.getString(R.string.category)

        // shortText is preferred. If it is null, longText is used. If both are null, or
        // description is null, the text is set to null, which TextView shows as empty.
        tvDesc.text = description?.shortText ?: description?.longText

        // The fallback icon is set whenever the let block gives null, and that happens whenever
        // description or its icon is null.
        description?.icon?.let {
            loadImage(it, icon)
        } ?: run { icon.setImageResource(R.drawable.ic_plan_service) }
    }
}
