/*
 * Builds a plan-adding screen entirely in code: a themed page with a toolbar above an
 * AddServiceView, fed by the plans LiveData of ProfilePlansViewModel. onCreate sets the slide-in
 * enter transition and a back handler, and onCreateView builds the view tree, observes plans, and
 * requests a load only when no plans are held. Choosing a category pushes SelectCountryFragment
 * with that category's id and the whole plan list.
 */
package nexus.billing.ui.plan

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import com.google.android.material.appbar.MaterialToolbar
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.ui.profile.ProfilePlansViewModel
import nexus.billing.ui.rows.AddServiceView

class AddPlanFragment: BaseFragment() {

    /**
     * Scoped to this fragment by viewModels(), so plans already loaded survive configuration
     * changes.
     */
    private val viewModel: ProfilePlansViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(TransitionInflater.from(requireContext())) {
            enterTransition = inflateTransition(R.transition.slide_right)
        }

        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The callback disables itself before calling the activity's onBackPressed, so the
                // dispatcher skips it on that call and falls through to the default back handling
                // instead of re-entering this handler.
                override fun handleOnBackPressed() {
                    if (isEnabled) {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            }
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val page = FrameLayout(ctx).apply {
            fitsSystemWindows = true
            // A clickable root consumes touches so they do not reach views stacked beneath this
            // page.
            isClickable = true
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        val fragmentView = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutTransition = LayoutTransition()
        }
        page.addView(fragmentView, ViewUtils.frameMatchMatch())

        toolbar = MaterialToolbar(ctx)
        toolbar.apply {
            fragmentView.addView(this, ViewUtils.frameMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setSubtitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(ctx, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            this@AddPlanFragment.setTitle(R.string.add)
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        }

        val addService = AddServiceView(ctx)

        // Bound to viewLifecycleOwner so the observer is removed with the view, and on re-attach
        // LiveData redelivers its current value, so cached plans are shown again without a reload.
        viewModel.plans.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> addService.progress.visibility = View.VISIBLE
                Resource.Status.ERROR -> addService.progress.visibility = View.GONE
                Resource.Status.SUCCESS -> {
                    addService.progress.visibility = View.GONE
                    // A SUCCESS carrying null data only hides the progress indicator and shows
                    // nothing.
                    it.data?.let { planList ->
                        addService.showData(planList) { category ->
                            pushFragment(
                                SelectCountryFragment.getInstance(category.category.id, planList)
                            )
                        }
                    }
                }

                else -> {}
            }
        }

        // Elvis binds tighter than ==, so a null value, null data or empty list all compare as 0
        // and trigger loadPlans; with, say, three plans already held, the load is skipped.
        if (viewModel.plans.value?.data?.size ?: 0== 0) {
            viewModel.loadPlans()
        }


        // Theme.dp(20f) gives the same pixel margin on all four sides of the service view.
        fragmentView.addView(addService, ViewUtils.linearMatchWrap().apply {
            Theme.dp(20f).let {
                setMargins(it, it, it, it)
            }
        })

        return page
    }

    companion object {
        fun getInstance() = AddPlanFragment().apply {
            setBaseTag(TAG)
            arguments = Bundle()
        }

        const val TAG = "ProfilePlansFragment"
    }

}
