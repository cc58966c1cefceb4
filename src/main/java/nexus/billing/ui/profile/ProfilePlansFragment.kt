/*
 * Builds a billing-plans screen entirely in code: a FrameLayout holding a toolbar and a
 * RecyclerView stacked vertically, with a centered progress bar and an empty-state label on top.
 * ProfilePlansViewModel's profilePlans LiveData drives the view. Loading shows the spinner, an
 * error shows a dialog, and success regroups the plans by state before handing them to
 * ProfilePlanAdapter. The adapter binds each plan to a RowProfilePlan, shows a state header only
 * where the state changes, and opens the plan's detail fragment on tap. A load is requested only
 * while the view model holds no plans.
 */
package nexus.billing.ui.profile

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.util.ArrayList
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.models.PlanObject
import nexus.billing.ui.ProfilePlansActivity
import nexus.billing.ui.plan.AddPlanFragment
import nexus.billing.ui.rows.RowProfilePlan
import nexus.core.NCPCore

class ProfilePlansFragment(private val showBackButton: Boolean = true, private val animate: Boolean = true) : BaseFragment() {

    /**
     * Scoped to this fragment, so the loaded list outlives view recreation and is reused when
     * onCreateView runs again.
     */
    private val viewModel: ProfilePlansViewModel by viewModels()

    private var adapter: ProfilePlanAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The slide-in enter transition is only set when animate is true; otherwise the screen
        // appears without one.
        if (animate) {
            val inflater = TransitionInflater.from(requireContext())
            enterTransition = inflater.inflateTransition(R.transition.slide_right)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val rootView = FrameLayout(context).apply {
            fitsSystemWindows = true
            // Being clickable makes the root consume touches, so taps do not reach views
            // underneath.
            isClickable = true
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        val contentVertical = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Animates child visibility and layout changes inside the vertical container.
            layoutTransition = LayoutTransition()
        }
        rootView.addView(contentVertical, ViewUtils.frameMatchMatch())

        // Assigns the toolbar property; the menu and navigation setup below read it.
        toolbar = MaterialToolbar(context)
        contentVertical.addView(toolbar, ViewUtils.frameMatchWrap())
        toolbar.apply {
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setSubtitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
        }
        setTitle(R.string.plans)
        toolbar.apply {
            // Item id 55 is the only item added here, and the click listener below never checks
            // the id.
            menu?.add(Menu.NONE, 55, Menu.NONE, R.string.add)?.setIcon(ViewUtils.getMenuIcon(R.drawable.ic_add, requireContext()))?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            if (showBackButton) {
                setNavigationIcon(R.drawable.ic_arrow_back)
                navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
                setNavigationOnClickListener {
                    // Inside ProfilePlansActivity, back closes the whole activity; in any other
                    // host it only pops this fragment off the back stack.
                    if (activity is ProfilePlansActivity) activity?.finish()
                    else requireActivity().supportFragmentManager.popBackStack()
                }
            }
            // Accounts allowed to register external plans get the register dialog instead of the add screen
            setOnMenuItemClickListener {
                val acc = NCPCore.instance.currentAccount
                if (acc != null && acc.hasPermission("BILLING_EXTERNAL_REGISTER_VIEW")) {
                    RegisterProfilePlanDialog.getInstance(requireActivity()).show(null)
                } else
                    pushFragment(AddPlanFragment.getInstance())
                // Returning true marks the menu click as handled.
                true
            }
        }

        val rv = RecyclerView(requireContext())
        contentVertical.addView(rv, ViewUtils.linearMatchMatch())
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The adapter keeps the fragment so it can push detail screens and resolve state strings.
        adapter = ProfilePlanAdapter(this)
        rv.adapter = adapter

        val progress = ProgressBar(requireContext())
        // Added to the root rather than the list container, so it floats centered over the list
        // and starts visible until the first status arrives.
        rootView.addView(progress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val emptyTv = TextView(context).apply {
            text = getString(R.string.hannt_plan)
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Theme.getColor("key_greyColor"))
            isVisible = false
        }
        rootView.addView(emptyTv, ViewUtils.frameMatchWrap(Gravity.CENTER))

        // Bound to the view lifecycle, so each new view registers a fresh observer, and LiveData
        // redelivers its latest value to it at once.
        viewModel.profilePlans.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    progress.isVisible = true
                }
                Resource.Status.ERROR -> {
                    progress.isVisible = false
                    ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.request_error_repeat))
                }
                Resource.Status.SUCCESS -> {
                    // Active plans first, then pending ones, then all the rest
                    val plans = ArrayList<PlanObject>().apply {
                        it.data?.let { plans ->
                            addAll(plans.filter { item -> item.plan.state == ProfilePlan.State.active })
                            addAll(plans.filter { item -> item.plan.state == ProfilePlan.State.pending })
                            addAll(plans.filter { item -> item.plan.state !in arrayOf(ProfilePlan.State.active, ProfilePlan.State.pending) })
                        }
                    }
                    // The adapter's header logic relies on this grouping, because it compares each
                    // row only with the row before it.
                    adapter?.submitList(plans)
                    progress.isVisible = false
                    // The label and the list never show content together: the label appears only
                    // when the regrouped list is empty.
                    emptyTv.isVisible = plans.isEmpty()
                }
                else -> {}
            }
        }
        // Parsed as (size ?: 0) == 0. Both a missing value and an empty list trigger a load, so an
        // empty result is fetched again every time the view is recreated.
        if (viewModel.profilePlans.value?.data?.size ?: 0 == 0)
            viewModel.loadProfilePlans()
        return rootView
    }

    class ProfilePlanAdapter(var fragment: BaseFragment) : ListAdapter<PlanObject, ProfilePlanAdapter.ViewHolder>(DiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            // There is a single view type, so every position gets a RowProfilePlan.
            return ViewHolder(RowProfilePlan(context))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val plan = getItem(position)
            holder.showData(plan)
            // The listener is replaced on every bind, so a recycled row always opens the plan
            // currently bound to it.
            holder.row.setDebounceClickListener {
                fragment.pushFragment(ProfilePlanViewFragment.getInstance(plan.id))
            }
        }

        /**
         * Because when is used as an expression with no else branch, the compiler requires a
         * branch for every ProfilePlan.State. A new state therefore needs a string here.
         */
        private fun getStateName(state: ProfilePlan.State): String {
            val context = fragment.requireContext()
            return when (state) {
                ProfilePlan.State.active -> context.getString(R.string.active)
                ProfilePlan.State.pending -> context.getString(R.string.plan_pending)
                ProfilePlan.State.suspended -> context.getString(R.string.suspended)
                ProfilePlan.State.removed -> context.getString(R.string.removed)
                ProfilePlan.State.inactive -> context.getString(R.string.inactive)
            }
        }

        inner class ViewHolder(var row: RowProfilePlan) : RecyclerView.ViewHolder(row) {
            fun showData(plan: PlanObject) {
                row.showData(plan)
                // A header shows at position 0 and wherever the state differs from the previous
                // item. For states [active, active, pending], headers appear at positions 0 and 2
                // only.
                if (adapterPosition == 0 || getItem(adapterPosition - 1).plan.state != plan.plan.state) {
                    row.stateTv.text = getStateName(plan.plan.state)
                    row.stateTv.isVisible = true
                } else {
                    row.stateTv.isVisible = false
                }
            }
        }

        companion object DiffCallback : DiffUtil.ItemCallback<PlanObject>() {
            override fun areItemsTheSame(oldItem: PlanObject, newItem: PlanObject): Boolean {
                // Identity is the plan id alone, so an item whose id is unchanged is animated as a
                // change rather than a remove plus insert.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: PlanObject, newItem: PlanObject): Boolean {
                // Only these fields decide whether a row is rebound. A change confined to other
                // fields, such as a service edited without changing the count, leaves the row as
                // it was.
                return oldItem.id == newItem.id &&
                        oldItem.plan.state == newItem.plan.state &&
                        oldItem.plan.actions.size == newItem.plan.actions.size &&
                        oldItem.plan.activatedAt == newItem.plan.activatedAt &&
                        oldItem.plan.suspendedAt == newItem.plan.suspendedAt &&
                        oldItem.plan.services.size == newItem.plan.services.size &&
                        oldItem.price == newItem.price
            }
        }
    }

    companion object {
        const val TAG = "ProfilePlansFragment"
        /**
         * Tags the instance with TAG through baseTag and attaches an empty arguments bundle. The
         * two flags are passed only through the constructor.
         */
        fun getInstance(showBackButton: Boolean = true, animate: Boolean = true): ProfilePlansFragment = ProfilePlansFragment(showBackButton, animate).apply {
            baseTag = TAG
            arguments = Bundle()
        }
    }
}
