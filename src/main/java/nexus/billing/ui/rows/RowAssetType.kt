package nexus.billing.ui.rows

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.Pair
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage
import nexus.core.util.formattedAmount

/**
 * A clickable row that sums up a service: an icon, a bold title over a hidden description line, a
 * green monthly price and an arrow. showData fills the title, price and icon from the service
 * pair. The title falls back to a generic string, the amount falls back to zero, and the icon
 * falls back to a built-in drawable when the description object supplies none.
 */
class RowAssetType(var ctx: Context) : LinearLayout(ctx){
    var tvName: TextView
    var tvDesc: TextView
    var tvPrice: TextView
    var icon: ImageView

    init {

        val regularTypeFace = Theme.font_2
        val padding = Theme.dp(5f)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        setPadding(padding, padding, padding, padding)

        icon = ImageView(ctx)
        // The tint also applies to any image that loadImage puts in later.
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        addView(icon, Theme.dp(40f), Theme.dp(40f))

        val tvLayouts = LinearLayout(ctx)
        tvLayouts.setPadding(0, 0, padding, 0)
        // -1 and -2 mean MATCH_PARENT and WRAP_CONTENT. With weight 1, the text column takes the
        // remaining width and pushes the price and the arrow to the end.
        val lytLp = LayoutParams(-1, -2, 1f)
        lytLp.setMargins(Theme.dp(10f), 0, 0, 0)
        addView(tvLayouts, lytLp)
        tvLayouts.orientation = VERTICAL

        tvName = TextView(ctx)
        tvLayouts.addView(tvName, ViewUtils.linearMatchWrap())
        tvName.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvName.setSingleLine(true)
        tvName.ellipsize = TextUtils.TruncateAt.END
        tvName.setPadding(0, 0, 0, Theme.dp(2f))
        tvName.setSingleLine(true)
        tvName.textSize = 16f
        tvName.setTypeface(regularTypeFace, Typeface.BOLD)

        tvDesc = TextView(ctx)
        tvLayouts.addView(tvDesc, -1, -2)
        tvDesc.setTextColor(Theme.getColor("key_textSecondaryColor"))
        tvDesc.setSingleLine(true)
        tvDesc.textSize = 12f
        tvDesc.setTypeface(regularTypeFace)
        // The description starts hidden, so the row shows the name alone; showData does not change
        // this.
        tvDesc.visibility = View.GONE
        tvDesc.ellipsize = TextUtils.TruncateAt.END

        tvPrice = TextView(context)
        tvPrice.setPadding(0, 0, Theme.dp(5f), 0)
        tvPrice.setTextColor(ctx.resources.getColor(R.color.green))
        tvPrice.textSize = 14f
        tvPrice.gravity = Gravity.END
        tvPrice.setTypeface(Theme.font_2)
        addView(tvPrice, ViewUtils.linearWrapWrap())

        val arrow = ImageView(ctx)
        addView(arrow, LayoutParams(Theme.dp(25f), Theme.dp(25f)))
        arrow.setImageResource(R.drawable.ic_arrow_right)
        arrow.setColorFilter(Theme.getColor("key_greyColor"), PorterDuff.Mode.SRC_IN)
    }

    fun showData(service: Pair<Service, DescriptionObject?>) {
        // A null description object or a null title both give the generic "service" string.
        val title = service.second?.title ?: ctx.getString(R.string.service)
        tvName.text = title
        // A null recurringAmount is shown as 0. The formatted amount is followed by "/" and the
        // short month string.
        tvPrice.text = (service.first.recurringAmount ?: 0).formattedAmount(service.first.currency)
            .plus("/${ctx.getString(R.string.month_little)}")
        // The run branch sets the default drawable when there is no icon id, replacing any earlier
        // image. It also runs if loadImage itself returns null.
        service.second?.icon?.let {
            loadImage(it, icon)
        } ?: run {
            icon.setImageResource(R.drawable.ic_plan_number)
        }
    }
}
