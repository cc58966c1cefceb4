/*
 * The screen has two modes, chosen by country. When country is null it lists one row per distinct
 * provider country of the category; when a code is set it lists that country's plans. Tapping a
 * country pushes a new instance with the same category and plan list plus that code, which opens
 * in the second mode. All state comes from getInstance into plain fields, and arguments is set to
 * an empty Bundle.
 */
package nexus.billing.ui.plan

import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import com.google.android.material.appbar.MaterialToolbar

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.models.PlanInfo
import nexus.billing.ui.rows.RowPlanCountry
import nexus.billing.ui.rows.RowPublicPlan

/**
 * The catalogue of one plan category: first the countries of its providers, then, for the country
 * picked, its plans; a plan opens PublicPlanViewFragment.
 */
class SelectCountryFragment : BaseFragment() {

    /**
     * Filled by getInstance; a null country means the country list is shown.
     */
    private var categoryId = ""
    private var plans: List<PlanInfo> = emptyList()
    private var country: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            fitsSystemWindows = true
            // A clickable root consumes touches on its empty areas, so they do not reach views
            // beneath it.
            isClickable = true
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        toolbar = MaterialToolbar(ctx).apply {
            root.addView(this, ViewUtils.linearMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        }

        // The title and both modes work on this category's plans only.
        val categoryPlans = plans.filter { it.category.id == categoryId }
        // Falls back to the select-country string when the category has no plans or its first plan
        // has no description title.
        setTitle(categoryPlans.firstOrNull()?.getCategoryDesc()?.title ?: getString(R.string.select_country_desc))

        val scroll = ScrollView(ctx)
        root.addView(scroll, ViewUtils.linearMatchMatch())
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list, ViewUtils.frameMatchWrap())

        // Copied to a local val so the check and the filter below both read one stable value.
        val selected = country
        if (selected == null) {
            // distinct keeps first-seen order, so plans from RU, KZ and RU give rows for RU and
            // then KZ.
            for (code in categoryPlans.map { it.provider.country }.distinct()) {
                RowPlanCountry(ctx).apply {
                    list.addView(this, ViewUtils.linearMatchWrap())
                    country = code
                    setDebounceClickListener { pushFragment(getInstance(categoryId, plans, code)) }
                }
            }
        } else {
            // If no plan of the category matches the country, the list stays empty.
            for (plan in categoryPlans.filter { it.provider.country == selected }) {
                RowPublicPlan(ctx).apply {
                    list.addView(this, ViewUtils.linearMatchWrap().apply {
                        // 10 dp on the left, top and right and none at the bottom, so stacked rows
                        // end up 10 dp apart.
                        Theme.dp(10f).let { setMargins(it, it, it, 0) }
                    })
                    showData(plan)
                    setOnClickListener { pushFragment(PublicPlanViewFragment.getInstance(plan)) }
                }
            }
        }
        return root
    }

    companion object {
        const val TAG = "SelectCountryFragment"

        fun getInstance(categoryId: String, plans: List<PlanInfo>, country: String? = null) =
            SelectCountryFragment().apply {
                setBaseTag(TAG)
                this.categoryId = categoryId
                // The full plan list is passed on, and the filtering by category happens in
                // onCreateView.
                this.plans = plans
                this.country = country
                arguments = Bundle()
            }
    }
}
