/*
 * Builds, in code, a screen that lists the asset types for one plan and opens SelectAssetFragment
 * for the type the user taps. AssetTypeViewModel loads the types, and its services LiveData drives
 * the view: a progress dialog while loading, an error dialog on failure, and a column of rows on
 * success. The plan reaches the fragment only through getInstance, before any view is built. If
 * the plan is still null when the view is created, the fragment pops itself off the back stack
 * instead of loading.
 */
package nexus.billing.ui.asset

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.google.android.material.appbar.MaterialToolbar
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.models.PlanObject
import nexus.billing.ui.rows.RowAssetType

class AssetTypeFragment: BaseFragment() {

    private val viewModel: AssetTypeViewModel by viewModels()
    /**
     * Only getInstance sets this, and it is never written to the arguments bundle. A fragment that
     * the system re-creates with the no-arg constructor therefore starts with null here and closes
     * at the end of onCreateView.
     */
    private var planObject: PlanObject? = null

    companion object {
        const val TAG = "AssetTypeFragment"

        /**
         * The arguments bundle is left empty, so the plan lives only in the field on this
         * instance.
         */
        fun getInstance(planObject: PlanObject) : AssetTypeFragment {
            val fragment = AssetTypeFragment()
            fragment.planObject = planObject
            fragment.setBaseTag(TAG)
            return fragment.apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transition = TransitionInflater.from(requireContext())
        enterTransition = transition.inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context).apply {
            fitsSystemWindows = true
            // A clickable root takes the touches, so taps do not reach the views of the fragment
            // beneath it.
            isClickable = true
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        val linearRoot = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutTransition = LayoutTransition()
        }

        root.addView(linearRoot, ViewUtils.frameMatchMatch())

        toolbar = MaterialToolbar(context)
        toolbar.apply {
            linearRoot.addView(this, ViewUtils.frameMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            this@AssetTypeFragment.setTitle(R.string.number_selection)
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
            setNavigationOnClickListener {
                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        val descTv = TextView(requireContext()).apply {
            linearRoot.addView(this, ViewUtils.linearMatchWrap())
            text = getString(R.string.number_selection_desc)
            setTextColor(theme.getColor("key_greyColor"))
            typeface = Theme.font_2
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        }

        val scroll = ScrollView(requireContext()).apply {
            elevation = Theme.dp(5f).toFloat()
        }
        // The scroll block wraps its content height, has 20dp side margins and a 10dp-rounded
        // background, so the rows look like one card.
        val sLp = ViewUtils.linearMatchWrap()
        scroll.background = ViewUtils.getRect(theme.getColor("key_blockView"), Theme.dp(10f))
        sLp.setMargins(Theme.dp(20f).toInt(), 0, Theme.dp(20f).toInt(), 0)
        linearRoot.addView(scroll, sLp)

        val typesLyt = LinearLayout(requireContext()).apply {
            scroll.addView(this, ViewUtils.scrollMatchMatch())

            orientation = LinearLayout.VERTICAL
        }

        // The observer is tied to the view lifecycle. When the view is built again, for example
        // after returning from SelectAssetFragment, the latest value is delivered again and the
        // rows are rebuilt into the new typesLyt.
        viewModel.services.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    progressDialog.show()
                }
                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.request_error_repeat))
                }
                Resource.Status.SUCCESS -> {
                    progressDialog.dismiss()
                    // Rows are appended to typesLyt, and nothing here removes children that are
                    // already there.
                    it.data?.let { types ->
                        for (i in types.withIndex()) {
                            val type = i.value
                            val row = RowAssetType(requireContext())
                            typesLyt.addView(row, ViewUtils.linearMatchWrap())
                            row.showData(type)
                            // The type is captured per row, so each row opens its own type. The
                            // lambda handed to SelectAssetFragment pops one back-stack entry
                            // whenever SelectAssetFragment invokes it.
                            row.setOnClickListener {
                                planObject?.let { planObject ->
                                    val frag = SelectAssetFragment.getInstance(planObject, type) {
                                        activity?.supportFragmentManager?.popBackStack()
                                    }
                                    pushFragment(frag)
                                }
                            }

                            // Divider between rows, none after the last one
                            if (i.index < types.size - 1) {
                                typesLyt.addView(View(requireContext()).apply {
                                    setBackgroundColor(Theme.getColor("key_dividerGrey"))
                                }, ViewUtils.linearParams(MATCH_PARENT, 1, 0f))
                            }
                        }
                    }
                }
            }
        }

        // Without a plan there is nothing to choose from, so the screen is closed
        planObject?.run {
            // Assets are requested only when the view model holds no data yet. A view rebuilt with
            // cached types does not reload them.
            if (viewModel.services.value?.data == null) viewModel.loadAssets(id)
        } ?: requireActivity().supportFragmentManager.popBackStack()

        return root
    }

}
