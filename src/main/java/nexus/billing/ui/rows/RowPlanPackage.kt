/*
 * Builds a card row that shows one billing service: icon, title, status, description, a usage bar
 * or monthly price, a renewal line, a list of routes and activate/delete buttons. The init block
 * builds the whole view tree once and keeps as fields the views that later change. The first
 * showData overload fills the row from a profile service and its description: usage, state,
 * renewal date and buttons. The second fills it from a catalog Service with its price. showRoutes
 * fills the route section on its own. Views hidden by one overload are not shown again by the
 * other, so a reused row keeps earlier visibility.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Route
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.getProgressBg
import nexus.billing.ui.loadImage
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

/**
 * ctx is the same Context passed to CardView, so the mixed uses of ctx and context in this class
 * refer to one object.
 */
class RowPlanPackage(val ctx: Context) : CardView(ctx) {
    val icon = ImageView(ctx)
    val nameTv = TextView(ctx)
    val stateTv = TextView(ctx)
    val descTv = TextView(ctx)
    val priceTv = TextView(ctx)
    val renewTv = TextView(context)
    val rateTv = TextView(ctx)
    /**
     * Uses the horizontal style so that max and progress draw a filled bar; showData sets both
     * from the service units.
     */
    val packageProgress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
    val unitsTv = TextView(ctx)
    /**
     * Holds one RowRoute per route. showRoutes clears it on each call, so rows never pile up
     * across calls.
     */
    private val routContentLyt = LinearLayout(ctx)
    /**
     * Loading spinner inside the route section. It stays visible from construction until
     * showRoutes hides it.
     */
    val progress = ProgressBar(context)
    val activeBtn = Button(context)
    val removeBtn = Button(context)

    /**
     * These four layouts are fields rather than locals because showData changes their visibility
     * or layout params after construction.
     */
    private val routeLyt = LinearLayout(ctx)
    private val progressLyt = LinearLayout(ctx)
    private val infoLyt = LinearLayout(ctx)
    private val stateLyt = LinearLayout(ctx)

    init {
        // Rounded background in the theme block colour. The foreground is the selectable drawable,
        // which gives the card touch feedback.
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        foreground = ContextCompat.getDrawable(context, ViewUtils.selectableResId(context))
        cardElevation = Theme.dp(3f).toFloat()
        radius = Theme.dp(15f).toFloat()
        val lyt = LinearLayout(ctx)
        addView(lyt, ViewUtils.cardMatchWrap())
        lyt.orientation = LinearLayout.VERTICAL
        val pad = Theme.dp(10f)
        lyt.setPadding(pad, pad, pad, pad)

        val pkgLyt = LinearLayout(ctx)
        lyt.addView(pkgLyt, ViewUtils.linearMatchWrap())
        pkgLyt.orientation = LinearLayout.HORIZONTAL
        // weightSum 1 with child weights .65 and .35 gives the info column 65% of the width and
        // the progress column 35%. Their widths are 0, and -2 is WRAP_CONTENT, so the weights
        // decide the split.
        pkgLyt.weightSum = 1f

        pkgLyt.addView(infoLyt, ViewUtils.linearParams(0, -2, .65f))
        infoLyt.orientation = LinearLayout.VERTICAL
        infoLyt.setPadding(0, 0, Theme.dp(10f), 0)

        val titleLyt = LinearLayout(ctx)
        infoLyt.addView(titleLyt, ViewUtils.linearMatchWrap())
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        titleLyt.orientation = LinearLayout.HORIZONTAL

        titleLyt.addView(icon, ViewUtils.linearParams(30, 30))
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        titleLyt.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.setPadding(Theme.dp(5f), 0, 0, 0)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.textSize = 16f
        // A marquee only scrolls on a single-line, selected TextView. That is why
        // setSelected(true) follows, and the scroll repeats 5 times.
        nameTv.setSingleLine(true)
        nameTv.setEllipsize(TextUtils.TruncateAt.MARQUEE)
        nameTv.setMarqueeRepeatLimit(5)
        nameTv.setSelected(true)

        infoLyt.addView(stateLyt, ViewUtils.linearMatchWrap())
        // The status line starts hidden; showData decides whether it appears.
        stateLyt.setVisibility(View.GONE)
        stateLyt.setPadding(0, 0, 0, Theme.dp(3f))
        stateLyt.gravity = Gravity.CENTER_VERTICAL
        stateLyt.orientation = LinearLayout.HORIZONTAL
        val statusTv = TextView(ctx)
        statusTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        statusTv.setTypeface(Theme.font_2)
        statusTv.text = "${context.getString(R.string.status)}: "
        statusTv.textSize = 14f
        stateLyt.addView(statusTv, ViewUtils.linearWrapWrap())
        stateTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        stateTv.setTypeface(Theme.font_2)
        stateTv.textSize = 14f
        stateLyt.addView(stateTv, ViewUtils.linearWrapWrap())

        descTv.setTextColor(Theme.getColor("key_greyColor"))
        descTv.setTypeface(Theme.font_2)
        descTv.setPadding(0, Theme.dp(3f), 0, 0)
        descTv.textSize = 13f
        infoLyt.addView(descTv, ViewUtils.linearMatchWrap())

        pkgLyt.addView(progressLyt, ViewUtils.linearParams(0, -2, .35f).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
        progressLyt.orientation = LinearLayout.VERTICAL
        progressLyt.gravity = Gravity.END

        progressLyt.addView(priceTv, ViewUtils.linearWrapWrap())
        priceTv.setPadding(0, 0, 0, Theme.dp(5f))
        priceTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        priceTv.setTypeface(Theme.font_2)
        priceTv.visibility = View.GONE
        priceTv.textSize = 14f
        priceTv.setSingleLine(true)

        // Full-width bar (-1 is MATCH_PARENT), 10dp high. The green fill set here is the default;
        // showData replaces it for voice, sms and data.
        progressLyt.addView(packageProgress, ViewUtils.linearParams(-1, Theme.dp(10f), 0f))
        packageProgress.isIndeterminate = false
        packageProgress.progressDrawable = getProgressBg(
            ContextCompat.getColor(context, R.color.grey_soft),
            ContextCompat.getColor(context, R.color.green)
        )
        progressLyt.addView(unitsTv, ViewUtils.linearMatchWrap())
        unitsTv.setTextColor(Theme.getColor("key_greyColor"))
        unitsTv.setTypeface(Theme.font_2)
        unitsTv.setSingleLine(true)
        unitsTv.gravity = Gravity.END
        unitsTv.textSize = 13f

        // The renewal line starts hidden and is shown only by the profile overload of showData
        // when showExpire is true.
        lyt.addView(renewTv, ViewUtils.linearMatchWrap())
        renewTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        renewTv.setTypeface(Theme.font_2)
        renewTv.setSingleLine(true)
        renewTv.textSize = 14f
        renewTv.visibility = View.GONE

        lyt.addView(routeLyt, ViewUtils.linearMatchWrap())

        routeLyt.orientation = LinearLayout.VERTICAL

        val routeLine = LinearLayout(ctx)
        routeLyt.addView(routeLine, ViewUtils.linearMatchWrap())
        routeLine.gravity = Gravity.CENTER_VERTICAL
        routeLine.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
        routeLine.orientation = LinearLayout.HORIZONTAL

        val countryTv = TextView(ctx)
        countryTv.setTextColor(Theme.getColor("key_greyColor"))
        countryTv.setTypeface(Theme.font_2, Typeface.BOLD)
        countryTv.textSize = 13f
        countryTv.setSingleLine(true)
        countryTv.text = context.getString(R.string.country_region)
        countryTv.setEllipsize(TextUtils.TruncateAt.MARQUEE)
        countryTv.setMarqueeRepeatLimit(5)
        countryTv.setSelected(true)
        routeLine.addView(countryTv, ViewUtils.linearParams(0, -2, 1f))

        routeLine.addView(rateTv, ViewUtils.linearWrapWrap())
        rateTv.setPadding(Theme.dp(5f), 0, 0, 0)
        rateTv.setTextColor(Theme.getColor("key_greyColor"))
        rateTv.setTypeface(Theme.font_2)
        rateTv.textSize = 13f
        rateTv.setSingleLine(true)
        rateTv.visibility = View.GONE
        rateTv.text = context.getString(R.string.rate_per_min)

        val line = View(context)
        line.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        // 1px divider between the country/rate header and the route rows.
        routeLyt.addView(line, ViewUtils.linearParams(-1, 1, 0f))
        routeLyt.addView(routContentLyt, ViewUtils.linearMatchWrap())
        routContentLyt.orientation = LinearLayout.VERTICAL

        routeLyt.addView(progress, ViewUtils.linearWrapWrap().apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val actionLyt = LinearLayout(ctx)
        lyt.addView(actionLyt, ViewUtils.cardMatchWrap())

        actionLyt.orientation = LinearLayout.HORIZONTAL
        // Both buttons have weight 1, so they split the row equally. The inner 5dp margins of each
        // leave a 10dp gap between them.
        actionLyt.addView(activeBtn, ViewUtils.linearParams(0, Theme.dp(40f), 1f).apply {
            setMargins(0, Theme.dp(5f), Theme.dp(5f), Theme.dp(5f))
        })
        activeBtn.background = ViewUtils.getRect(resources.getColor(R.color.green), Theme.dp(8f))
        activeBtn.setTextColor(Color.WHITE)
        activeBtn.visibility = View.GONE
        activeBtn.textSize = 18f
        activeBtn.setTypeface(Theme.font_2)
        activeBtn.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        activeBtn.isAllCaps = false
        activeBtn.setText(R.string.activate)

        actionLyt.addView(removeBtn, ViewUtils.linearParams(0, Theme.dp(40f), 1f).apply {
            setMargins(Theme.dp(5f), Theme.dp(5f), 0, Theme.dp(5f))
        })
        removeBtn.background = ViewUtils.getRect(resources.getColor(nexus.appui.R.color.red), Theme.dp(8f))
        removeBtn.setTextColor(Color.WHITE)
        removeBtn.visibility = View.GONE
        removeBtn.textSize = 18f
        removeBtn.setTypeface(Theme.font_2)
        removeBtn.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        removeBtn.isAllCaps = false
        removeBtn.setText(R.string.delete)
    }

    /**
     * The profile overload fills, in order: the layout split, usage text and bar, title,
     * description and icon, status, renewal date, and button visibility. showExpire defaults to
     * false, but showDelete must always be passed.
     */
    fun showData(
        service: Pair<ProfileService, DescriptionObject?>,
        currency: Currency,
        showExpire: Boolean = false,
        showDelete: Boolean
    ) {
        // When units is null, the info column takes the full width and the price/progress column
        // is hidden. Otherwise the 65/35 split from init is restored.
        if (service.first.units != null) {
            infoLyt.layoutParams = ViewUtils.linearParams(0, -2, .65f)
            progressLyt.visibility = View.VISIBLE
        } else {
            infoLyt.layoutParams = ViewUtils.linearMatchWrap()
            progressLyt.visibility = View.GONE
        }
        val total: Int
        val avail: Int
        val units: String
        // Missing units give 0 for both values, so the bar gets max 0 and progress 0.
        service.first.units.also { u ->
            total = u?.total ?: 0
            avail = u?.available ?: 0
        }
        // The category picks the bar colour and the unit label. Example: a voice service with
        // total 100 and available 40 gives the text "40/100" plus the min string, and an orange
        // bar 40% filled. Other categories get an empty label and keep whatever drawable the bar
        // already had.
        units = when (service.first.category) {
            Service.Category.voice -> {
                packageProgress.progressDrawable = getProgressBg(
                    ContextCompat.getColor(context, R.color.grey_soft),
                    ContextCompat.getColor(context, R.color.orange_color)
                )
                "${avail}/$total ${ctx.getString(R.string.min)}"
            }

            Service.Category.sms -> {
                packageProgress.progressDrawable = getProgressBg(
                    ContextCompat.getColor(context, R.color.grey_soft),
                    ContextCompat.getColor(context, R.color.green)
                )
                "${avail}/$total ${ctx.getString(R.string.sms)}"
            }

            Service.Category.data -> {
                packageProgress.progressDrawable = getProgressBg(
                    ContextCompat.getColor(context, R.color.grey_soft),
                    Color.BLUE
                )
                "${avail}/$total ${ctx.getString(R.string.mb)}"
            }

            else -> ""
        }
        // Adds the currency in parentheses to the rate header. The header itself is shown or
        // hidden by showRoutes, not here.
        rateTv.text = "${context.getString(R.string.rate_per_min)} ($currency)"
        nameTv.text = service.second?.title ?: ctx.getString(R.string.service)
        // The description appears only when shortText is neither null nor empty.
        descTv.visibility = if (!service.second?.shortText.isNullOrEmpty()) View.VISIBLE else View.GONE
        descTv.text = service.second?.shortText
        unitsTv.text = units
        packageProgress.max = total
        packageProgress.progress = avail
        // Loads the description icon when there is one; otherwise falls back to the default plan
        // drawable.
        service.second?.icon?.let { img ->
            img.loadImage(icon)
        } ?: icon.setImageResource(R.drawable.ic_plan_service)

        // Red is the default, so completed, suspended, inactive and removed show in red. Pending
        // turns orange. Active turns green but hides the whole status line, so an active service
        // shows no status text.
        var color = ContextCompat.getColor(ctx, R.color.red_color)
        stateLyt.visibility = View.VISIBLE
        val state = when (service.first.state) {
            ProfileService.State.pending -> {
                color = ContextCompat.getColor(ctx, R.color.orange_color)
                ctx.getString(R.string.plan_pending)
            }

            ProfileService.State.completed -> ctx.getString(R.string.completed)

            ProfileService.State.active -> {
                color = ContextCompat.getColor(ctx, R.color.green)
                stateLyt.visibility = View.GONE
                ctx.getString(R.string.active)
            }

            ProfileService.State.suspended -> ctx.getString(R.string.suspended)
            ProfileService.State.inactive -> ctx.getString(R.string.inactive)
            ProfileService.State.removed -> ctx.getString(R.string.removed)
        }
        stateTv.setTextColor(color)
        stateTv.text = state

        // The renewal line is shown only when showExpire is true and nextActivationAt is not null.
        // The value becomes a Long passed to Date, which reads it as epoch milliseconds. The
        // pattern gives the full month name, a two-digit day and a four-digit year, in the default
        // locale.
        if (showExpire) {
            service.first.nextActivationAt?.let { r ->
                renewTv.visibility = View.VISIBLE
                renewTv.text = "${context.getString(R.string.renews)} ${
                    SimpleDateFormat("MMMM dd, yyyy")
                        .format(Date(r.toLong()))
                }"
            } ?: kotlin.run {
                renewTv.visibility = View.GONE
            }
        } else {
            renewTv.visibility = View.GONE
        }

        // Both buttons are hidden first, so a reused row never keeps buttons from an earlier
        // service.
        activeBtn.visibility = View.GONE
        removeBtn.visibility = View.GONE
        // Buttons appear only for manually activated services and only when showDelete is true.
        // Pending, completed, suspended and inactive get both buttons, active gets only delete,
        // and removed gets none.
        if (service.first.activation == ProfileService.Activation.manual) {
            if (showDelete) {
                when (service.first.state) {
                    ProfileService.State.pending,
                    ProfileService.State.completed,
                    ProfileService.State.suspended,
                    ProfileService.State.inactive -> {
                        activeBtn.visibility = View.VISIBLE
                        removeBtn.visibility = View.VISIBLE
                    }

                    ProfileService.State.active -> {
                        activeBtn.visibility = View.GONE
                        // Replaces the button's layout params with margins that have no inner gap
                        // on the right.
                        activeBtn.layoutParams = ViewUtils.linearParams(0, Theme.dp(40f), 1f).apply {
                            setMargins(0, Theme.dp(5f), 0, Theme.dp(5f))
                        }
                        removeBtn.visibility = View.VISIBLE
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The catalog overload shows the price instead of usage. It hides the bar and units text but
     * leaves the status, renewal, button and route views as they are.
     */
    fun showData(
        service: Service,
        serviceDesc: DescriptionObject?,
    ) {
        priceTv.visibility = View.VISIBLE
        packageProgress.visibility = View.GONE
        unitsTv.visibility = View.GONE

        // A null recurringAmount counts as 0. Any price that is not positive gives empty text,
        // while priceTv itself stays visible. A positive price is formatted in the service
        // currency, followed by "/" and the month abbreviation string.
        val price = service.recurringAmount ?: 0
        priceTv.text = if (price > 0) "${price.formattedAmount(service.currency)}/${context.getString(R.string.month_little)}" else ""
        nameTv.text = serviceDesc?.title ?: ctx.getString(R.string.service)
        descTv.visibility = if (!serviceDesc?.shortText.isNullOrEmpty()) View.VISIBLE else View.GONE
        descTv.text = serviceDesc?.shortText
        serviceDesc?.icon?.let { img ->
            img.loadImage(icon)
        } ?: icon.setImageResource(R.drawable.ic_plan_service)
    }

    /**
     * showRoutes rebuilds the route list. The route section is hidden when the array is empty, and
     * the rate header appears only if at least one route has an amount.
     */
    fun showRoutes(
        routes: Array<Route>,
        listener: View.OnClickListener,
    ) {
        routContentLyt.removeAllViews()
        // Hides the loading spinner once routes arrive, whether or not there are any.
        progress.visibility = View.GONE
        routeLyt.visibility = if (routes.isNotEmpty()) View.VISIBLE else View.GONE
        rateTv.visibility = if (routes.any { it.amount != null }) View.VISIBLE else View.GONE
        // Example: 8 routes give 5 route rows plus a "show more" row, after which the loop breaks.
        // Exactly 5 routes give 5 rows and no extra row.
        for (i in routes.indices) {
            val route = routes[i]
            val row = RowRoute(context)
            row.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
            routContentLyt.addView(row, ViewUtils.linearMatchWrap())
            row.showData(route)
            // After the fifth route, a "show more" row replaces the remaining ones
            if (i == 4 && routes.size > 5) {
                val more = RowRoute(context)
                more.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
                routContentLyt.addView(more, ViewUtils.linearMatchWrap())
                // The "show more" row reuses RowRoute and only restyles its name text as a
                // centred, primary-coloured clickable label.
                more.nameTv.apply {
                    text = context.getString(R.string.shw_more)
                    setTextColor(Theme.getColor("key_primaryColor"))
                    gravity = Gravity.CENTER
                    setBackgroundResource(ViewUtils.selectableResId(context))
                }
                // The listener is attached only to the "show more" row; the route rows get no
                // click handler here.
                more.setOnClickListener(listener)
                break
            }
        }
    }

}
