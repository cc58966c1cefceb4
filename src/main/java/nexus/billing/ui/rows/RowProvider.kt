/*
 * Builds a clickable provider list row in code: a logo, a bold name above a one-line secondary
 * description, and a grey right arrow. The constructor creates the views once. showProvider then
 * fills them from a provider paired with an optional description, and the description's fields
 * take priority over the provider's own where present.
 */
package nexus.billing.ui.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.Pair

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Provider
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage

@SuppressLint("ViewConstructor")
class RowProvider(val ctx: Context): LinearLayout(ctx) {

    var img: ImageView
    var nameTv: TextView
    var descTv: TextView

    init {
        val myFont = Theme.font_2
        layoutParams = ViewUtils.linearMatchWrap()
        gravity = Gravity.CENTER_VERTICAL
        dp(10f).also {
            setPadding(it, it, it, it)
        }
        // The whole row is the touch target: the selectable background gives pressed feedback and
        // isClickable lets it take clicks.
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        isClickable = true

        img = ImageView(ctx)
        addView(img, ViewUtils.linearParams(50, 50))

        val tvsLyt = LinearLayout(ctx)
        tvsLyt.setPadding(dp(10f), 0, dp(5f), 0)
        // Width 0 with weight 1 lets the text column fill the space between the logo and the
        // arrow, so long names are ellipsized.
        addView(tvsLyt, ViewUtils.linearParams(0, WRAP_CONTENT, 1f))
        tvsLyt.orientation = VERTICAL

        nameTv = TextView(ctx)
        tvsLyt.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        nameTv.setTypeface(myFont, Typeface.BOLD)

        descTv = TextView(ctx)
        tvsLyt.addView(descTv, ViewUtils.linearMatchWrap())
        descTv.setTextColor(Theme.getColor("key_textSecondaryColor"))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        descTv.isSingleLine = true
        descTv.ellipsize = TextUtils.TruncateAt.END
        descTv.setTypeface(myFont)

        val arrow = ImageView(ctx)
        addView(arrow, ViewUtils.linearParams(20, 20))
        arrow.setImageResource(R.drawable.ic_arrow_right)
        // SRC_IN keeps the arrow's shape and replaces its colour with the grey theme colour.
        arrow.setColorFilter(Theme.getColor("key_greyColor"), PorterDuff.Mode.SRC_IN)

    }

    fun showProvider(provider: Pair<Provider, DescriptionObject?>){
        // The logo loads only when both the description and its logo exist; otherwise the default
        // provider drawable is used.
        provider.second?.logo?.also {
            loadImage(it, img)
        } ?: img.setImageResource(R.drawable.ic_default_provider)
        // Name priority: description title, then description name, then provider name.
        nameTv.text = provider.second?.title ?: provider.second?.name ?: provider.first.name
        // With no description or no shortText, the text is set to null and the line shows nothing.
        descTv.text = provider.second?.shortText
    }

}
