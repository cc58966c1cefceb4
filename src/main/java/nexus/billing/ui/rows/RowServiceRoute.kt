/*
 * Builds a rounded card for one service, with an icon and title row, a grey row holding a country
 * label and a per-minute rate header, a divider, and then a list of route rows with a spinner
 * under it. The constructor lays out every view once. showData fills in the title, the icon and
 * the currency of the rate header. showRoutes replaces the route list, hides the spinner, and
 * shows the rate header only when some route carries an amount. Until showRoutes runs, the spinner
 * stays visible and the rate header stays hidden.
 */
package nexus.billing.ui.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.common.Route
import nexus.billing.ui.loadImage
import nexus.core.util.Currency

@SuppressLint("ViewConstructor")
class RowServiceRoute(val ctx: Context) : CardView(ctx) {
    val icon: ImageView
    val nameTv: TextView
    val rateTv: TextView
    private val routesLyt: LinearLayout
    val progress: ProgressBar

    init {

        background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp(10F))

        cardElevation = dp(3F).toFloat()
        radius = dp(15F).toFloat()

        val contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        contentLyt.weightSum = 1F
        contentLyt.setPadding(dp(10F), dp(5F), dp(10F), dp(5F))

        val titleLyt = LinearLayout(ctx)
        contentLyt.addView(titleLyt, ViewUtils.linearMatchWrap())
        titleLyt.setPadding(0, dp(5F), 0, dp(5F))
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        titleLyt.orientation = LinearLayout.HORIZONTAL

        icon = ImageView(ctx)
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        titleLyt.addView(icon, ViewUtils.linearParams(30, 30))


        nameTv = TextView(ctx)
        nameTv.setPadding(dp(5F), 0, 0, 0)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Marquee scrolling needs a single-line view that is selected, so isSelected is set to
        // true below; the text scrolls at most five times.
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameTv.marqueeRepeatLimit = 5
        nameTv.isSelected = true
        // A width of 0 with weight 1 lets the title take whatever width the icon leaves free.
        titleLyt.addView(nameTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))


        val descLyt = LinearLayout(ctx)
        contentLyt.addView(descLyt, ViewUtils.linearMatchWrap())
        descLyt.gravity = Gravity.CENTER_VERTICAL
        descLyt.setPadding(0, 0, 0, dp(5F))
        descLyt.orientation = LinearLayout.HORIZONTAL

        val countryTv = TextView(ctx)
        countryTv.setTextColor(Theme.getColor("key_greyColor"))
        countryTv.setTypeface(Theme.font_2, Typeface.BOLD)
        countryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        countryTv.isSingleLine = true
        countryTv.text = context.getString(R.string.country_region)
        countryTv.ellipsize = TextUtils.TruncateAt.MARQUEE
        countryTv.marqueeRepeatLimit = 5
        countryTv.isSelected = true
        // The country label takes the free width, which pushes the rate header to the right end of
        // the row.
        descLyt.addView(countryTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))

        rateTv = TextView(ctx)
        rateTv.setPadding(dp(5F), 0, 0, 0)
        rateTv.setTextColor(Theme.getColor("key_greyColor"))
        rateTv.setTypeface(Theme.font_2)
        rateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
        rateTv.isSingleLine = true
        // Stays hidden until showRoutes finds at least one route with a non-null amount.
        rateTv.visibility = View.GONE
        // This placeholder text is replaced in showData, which appends the currency.
        rateTv.text = context.getString(R.string.rate_per_min)
        descLyt.addView(rateTv, ViewUtils.linearWrapWrap())

        // A thin divider that separates the two header rows from the route list.
        val line = View(context)
        line.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        contentLyt.addView(line, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0F))

        routesLyt = LinearLayout(ctx)
        contentLyt.addView(routesLyt, ViewUtils.linearMatchWrap())
        routesLyt.orientation = LinearLayout.VERTICAL

        // Visible from construction, so the card shows a spinner until showRoutes hides it.
        progress = ProgressBar(context)
        val pLp = ViewUtils.linearWrapWrap()
        pLp.gravity = Gravity.CENTER_HORIZONTAL
        contentLyt.addView(progress, pLp)

    }

    /**
     * The title falls back to the generic service string when description.title is null. The rate
     * header becomes the per-minute string followed by the currency's string form in parentheses.
     */
    fun showData(description: Descriptions, currency: Currency) {
        nameTv.text = description.title ?: context.getText(R.string.service)
        rateTv.text = ctx.getString(R.string.rate_per_min) + " ($currency)"

        // When the description has an icon it is loaded into the icon view; when it has none, the
        // bundled service drawable is used.
        description.icon?.let {
            it.loadImage(icon)
        } ?: kotlin.run {
            icon.setImageResource(R.drawable.ic_plan_service)
        }

    }

    /**
     * Can be called more than once, because it clears earlier rows first. listener is attached
     * only to the show-more row, not to the route rows.
     */
    fun showRoutes(routes: Array<Route>, listener: OnClickListener) {
        routesLyt.removeAllViews()
        progress.visibility = View.GONE
        // Any single priced route is enough to show the rate header; with an empty array it stays
        // hidden.
        rateTv.visibility =
            if (routes.count { it.amount != null } > 0) View.VISIBLE else View.GONE

        // Only the first five routes are listed, followed by a "show more" row.
        routes.forEachIndexed { idx, route ->
            val item = RowRoute(context)
            item.setPadding(0, dp(5F), 0, dp(5F))
            routesLyt.addView(item, ViewUtils.linearMatchWrap())
            item.showData(route)

            // Index 4 is reached whenever there are five or more routes, so exactly five routes
            // also get the show-more row. For example, with 8 routes rows 0 to 4 are added and
            // then the show-more row; with 3 routes the loop ends with no show-more row.
            if (idx == 4) {
                val moreBtn = RowRoute(context)
                moreBtn.setPadding(0, dp(5F), 0, dp(5F))
                routesLyt.addView(moreBtn, ViewUtils.linearMatchWrap())
                moreBtn.nameTv.text = context.getString(R.string.shw_more)
                moreBtn.nameTv.setTextColor(Theme.getColor("key_primaryColor"))
                moreBtn.nameTv.gravity = Gravity.CENTER

                // Gives the show-more text a touch-feedback background, since it acts as a button.
                moreBtn.nameTv.setBackgroundResource(ViewUtils.selectableResId(context))
                moreBtn.setOnClickListener(listener)
                // forEachIndexed is inline, so this return leaves showRoutes itself and skips the
                // remaining routes.
                return
            }
        }

    }

}
