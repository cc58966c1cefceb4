/*
 * Builds a clickable vertical row for one profile service. A top line holds an icon, a name, a
 * value text and an arrow, and a state line and a renewal line sit below it. showData takes the
 * service paired with an optional DescriptionObject. The description supplies the name and icon,
 * and the ProfileService decides whether the two lower lines are shown. The lower lines start
 * hidden, and each showData call sets their visibility again, so a reused row never keeps lines
 * from an earlier service.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.profile.ProfileService
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage

class RowNgn(var ctx: Context): LinearLayout(ctx) {
    val icon: ImageView
    val nameTv: TextView
    val valueTv: TextView
    val arr: ImageView
    val stateTv: TextView
    val renewTv: TextView


    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        isClickable = true

        // The inner horizontal layout holds the top line, and the outer vertical layout stacks it
        // above stateTv and renewTv.
        val layout = LinearLayout(ctx)
        addView(layout, ViewUtils.linearMatchWrap())
        layout.orientation = HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(0, Theme.dp(3f), 0, Theme.dp(3f))

        icon = ImageView(ctx)
        layout.addView(icon, ViewUtils.linearParams(30,30))
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        icon.setImageResource(R.drawable.ic_plan_internet)

        nameTv = TextView(ctx)
        layout.addView(nameTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setPadding(Theme.dp(7f), 0, Theme.dp(5f), 0)

        valueTv = TextView(ctx)
        layout.addView(valueTv, ViewUtils.linearWrapWrap())
        valueTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        valueTv.isSingleLine = true
        valueTv.ellipsize = TextUtils.TruncateAt.END

        arr = ImageView(ctx)
        layout.addView(arr, ViewUtils.linearParams(25,25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))

        stateTv = TextView(context)
        addView(stateTv, ViewUtils.linearMatchWrap())
        stateTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        stateTv.typeface = Theme.font_2
        stateTv.isSingleLine = true
        stateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // GONE takes no space, so an active service with no renewal date shows only the top line.
        stateTv.visibility = GONE

        renewTv = TextView(context)
        addView(renewTv, ViewUtils.linearMatchWrap())
        renewTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        renewTv.typeface = Theme.font_2
        renewTv.isSingleLine = true
        renewTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        renewTv.visibility = GONE

    }

    fun showData(service: Pair<ProfileService, DescriptionObject?>) {
        val desc = service.second
        // A missing description or a null title shows R.string.service.
        nameTv.text = desc?.title ?: ctx.getString(R.string.service)
        desc?.icon?.let { loadImage(it, icon) } ?: run { icon.setImageResource(R.drawable.ic_plan_service) }


        // takeIf gives null for an active service, which sends it to the run branch that hides
        // stateTv. Any other state shows its label: for example, suspended makes stateTv visible
        // with R.string.suspended.
        service.first.takeIf { it.state!=ProfileService.State.active }?.let {
            stateTv.visibility = VISIBLE
            stateTv.text = when (it.state) {
                ProfileService.State.pending -> context.getString(R.string.plan_pending)
                ProfileService.State.completed -> context.getString(R.string.completed)
                ProfileService.State.inactive -> context.getString(R.string.inactive)
                ProfileService.State.suspended -> context.getString(R.string.suspended)
                else -> {
                    // Any state not listed above hides the line again and gives it empty text.
                    stateTv.visibility = GONE
                    ""
                }
            }
        } ?: run { stateTv.visibility = GONE }

        // A null nextActivationAt hides the renewal line. Otherwise the value is turned into a
        // Long and used as milliseconds since the epoch.
        service.first.nextActivationAt?.let {
            renewTv.visibility = VISIBLE
            // A new SimpleDateFormat is made on each call. It uses the device's default locale and
            // time zone and prints the full month name, a two-digit day and a four-digit year.
            val date = SimpleDateFormat("MMMM dd, yyyy").format(Date(it.toLong()))
            // The localized R.string.renews prefix comes before the formatted date, with a space
            // between them.
            renewTv.text = "${context.getString(R.string.renews)} $date"
        } ?: run {
            renewTv.visibility = GONE
        }
    }
}
