/*
 * Builds a rounded, raised card with a header, a divider and a list of category rows, one row per
 * distinct plan category. The constructor lays out the fixed parts, and showData replaces the list
 * contents and passes row clicks back to the caller.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.models.PlanInfo

class AddServiceView(ctx: Context) : LinearLayout(ctx) {

    var ctx: Context = ctx
    /**
     * Starts hidden and is added to categoriesLyt, not to this view.
     */
    val progress: ProgressBar
    private val categoriesLyt: LinearLayout

    init {
        layoutParams = ViewUtils.linearMatchWrap()
        orientation = VERTICAL
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        val pad = Theme.dp(12f)
        setPadding(pad, pad, pad, pad)
        elevation = Theme.dp(5f).toFloat()

        // top
        val topLayout = RowPlanTopInfo(context)
        addView(topLayout, ViewUtils.linearMatchWrap())

        // config
        topLayout.nameTv.text = this.ctx.getString(R.string.add_services)
        topLayout.image.setImageResource(R.drawable.ic_add_service)
        topLayout.descTv.text = this.ctx.getString(R.string.add_service_desc)
        topLayout.setPadding(0, 0, 0, Theme.dp(5f))

        // line
        val line = View(context).apply {
            setBackgroundColor(Theme.getColor("key_dividerGrey"))
        }
        // A divider one pixel high that spans the full width, with zero weight.
        addView(line, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))

        // categories
        categoriesLyt = LinearLayout(context)
        categoriesLyt.orientation = VERTICAL
        addView(categoriesLyt, ViewUtils.linearMatchWrap())

        // progress
        progress = ProgressBar(context)
        progress.visibility = GONE
        val pLp = ViewUtils.linearMatchWrap()
        pLp.gravity = Gravity.CENTER_HORIZONTAL
        pLp.topMargin = Theme.dp(5f)
        categoriesLyt.addView(progress, pLp)
    }

    fun showData(plans: ArrayList<PlanInfo>, listener: (PlanInfo) -> Unit) {

        // Clears earlier rows, and the progress bar with them, so that repeated calls do not stack
        // duplicate rows.
        categoriesLyt.removeAllViews()

        // Keeps only the first plan for each category id, in list order. For example, plans in
        // categories A, B, A give two rows: one for the first A plan and one for the B plan.
        val distinctPlans = plans.distinctBy { publicPlan ->
            publicPlan.category.id
        }

        for (publicPlan in distinctPlans) {

            val categoryItem = RowCategory(context)
            categoriesLyt.addView(categoryItem, ViewUtils.linearMatchWrap())
            categoryItem.showData(publicPlan)

            // A click reports the single plan kept for that category, not every plan in it.
            categoryItem.setDebounceClickListener {
                listener(publicPlan)
            }

        }

    }
}
