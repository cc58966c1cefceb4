/*
 * Shows one service of a billing plan as a scrollable screen built in code: a toolbar, a package
 * row for the service and a description text below it. When no service text exists, the plan's own
 * title and description are shown instead. getInstance sets the plan, service and routes on the
 * new instance, and onCreateView reads them. The activate and remove buttons each open a
 * confirmation dialog. On OK, a view-model request is observed that shows or dismisses the shared
 * progress dialog, then pops the back stack on success or shows an error dialog.
 */
package nexus.billing.ui.profile

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.Transition
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels

import com.google.android.material.appbar.MaterialToolbar

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.methods.common.Route
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanObject
import nexus.billing.models.getPlanDesc
import nexus.billing.models.serviceDesc
import nexus.billing.ui.route.PlanRoutesFragment
import nexus.billing.ui.rows.RowPlanPackage
import nexus.core.util.Currency

class ShowInfoFragment : BaseFragment() {

    private val viewModel: AddServiceViewModel by viewModels()
    /**
     * Plan, service and routes are set only by getInstance; a null service skips the package row,
     * and a null plan drops every description lookup.
     */
    private var planObject: PlanObject? = null
    private var serviceInfo: ProfileService? = null
    private var routes: Array<Route> = emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated from the slide_right resource and used as the enter transition when this
        // fragment is added.
        val sharedElementTransition: Transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_right)
        enterTransition = sharedElementTransition
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply {
            fitsSystemWindows = true
            // Clickable so touches on empty parts of the screen are consumed here.
            isClickable = true
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_whiteBackground"))
        }

        toolbar = MaterialToolbar(requireContext()).apply {
            root.addView(this, ViewUtils.linearMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
            // Both the back arrow and a successful request leave this screen by popping the
            // activity's back stack.
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        }

        val scroll = ScrollView(requireContext())
        root.addView(scroll, ViewUtils.linearMatchWrap())

        // Filled from the service description when one exists; while it stays null, the plan's
        // description is used instead.
        var descTxt: String? = null

        val scrollRoot = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(scrollRoot, ViewUtils.scrollMatchMatch())

        // Copied to a local so the nullable field can be smart-cast inside this block.
        val service = serviceInfo
        if (service != null) {
            val row = RowPlanPackage(requireContext())
            // Falls back to USD when the plan is null or has no currency, and the same value is
            // passed to the routes screen.
            val currency = planObject?.currency ?: Currency.USD
            row.showData(
                Pair(service, planObject?.let { serviceDesc(it, service.serviceID) }),
                currency,
                service.type == Service.Types.`package`,
                true
            )
            // Tapping the routes opens PlanRoutesFragment with the same routes array and currency
            // this screen received.
            row.showRoutes(routes) {
                val serviceDesc = planObject?.let { serviceDesc(it, service.serviceID) }
                pushFragment(PlanRoutesFragment.getInstance(routes, currency, serviceDesc))
            }
            scrollRoot.addView(row, ViewUtils.linearMatchWrap().apply {
                setMargins(Theme.dp(20f), Theme.dp(20f), Theme.dp(20f), Theme.dp(5f))
            })
            // Provisional title; it is overwritten below if the service has no long or short text.
            title = planObject?.let { serviceDesc(it, service.serviceID) }?.title ?: getString(R.string.service)
            // The ids are read at tap time, and nothing happens if either is null. The request
            // uses serviceInfo.id, while the description lookups use serviceID.
            row.activeBtn.setDebounceClickListener {
                val planId = planObject?.id
                val serviceId = serviceInfo?.id
                if (planId != null && serviceId != null) {
                    activeService(planId, serviceId)
                }
            }
            row.removeBtn.setDebounceClickListener {
                val planId = planObject?.id
                val serviceId = serviceInfo?.id
                if (planId != null && serviceId != null) {
                    removeService(planId, serviceId)
                }
            }
            val desc = planObject?.let { serviceDesc(it, service.serviceID) }
            // The long text wins over the short one; if the description is missing or both texts
            // are null, the plan fallback below runs.
            descTxt = desc?.longText ?: desc?.shortText
        }

        // Without a service text, the plan's own title and description are shown
        if (descTxt == null) {
            // This also replaces the title set above. Example: a service description with a title
            // but no texts ends up showing the plan's title and text.
            val planDesc = planObject?.let { getPlanDesc(it) }
            title = planDesc?.title ?: getString(R.string.service)
            descTxt = planDesc?.longText ?: planDesc?.shortText
        }

        // A null descTxt leaves this view with no text.
        TextView(requireContext()).apply {
            scrollRoot.addView(this, ViewUtils.linearMatchWrap())
            text = descTxt
            setTextColor(theme.getColor("key_rowTextBlack"))
            typeface = Theme.font_2
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(Theme.dp(20f), Theme.dp(20f), Theme.dp(20f), Theme.dp(10f))
        }

        return root
    }

    /**
     * Only the OK button sends the activation; Cancel just closes the dialog.
     */
    private fun activeService(profilePlanId: String, serviceId: String) {
        val builder = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
        builder.setMessage(getString(R.string.want_activate_service))

        builder.setNegativeButton(nexus.appui.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.cancel() }
        builder.setPositiveButton(nexus.appui.R.string.ok) { _: DialogInterface?, _: Int ->
            viewModel.activateService(profilePlanId, serviceId).observe(getViewLifecycleOwner()) { result ->
                when (result!!.status) {
                    // LOADING shows the shared progress dialog, and SUCCESS and ERROR both dismiss
                    // it before acting.
                    Resource.Status.LOADING -> {
                        progressDialog.show()
                    }
                    Resource.Status.SUCCESS -> {
                        progressDialog.dismiss()
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    // On failure the user stays on this screen and sees a generic retry message.
                    Resource.Status.ERROR -> {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            requireActivity(),
                            null,
                            getString(R.string.request_error_repeat)
                        )
                    }
                    else -> {}
                }
            }
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Same confirm, observe and status handling as activeService; only the message and the
     * view-model call differ.
     */
    private fun removeService(profilePlanId: String, serviceId: String) {
        val builder = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
        builder.setMessage(getString(R.string.want_delete_service))

        builder.setNegativeButton(nexus.appui.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.cancel() }
        builder.setPositiveButton(nexus.appui.R.string.ok) { _: DialogInterface?, _: Int ->
            viewModel.removeService(profilePlanId, serviceId).observe(getViewLifecycleOwner()) { result ->
                when (result!!.status) {
                    Resource.Status.LOADING -> {
                        progressDialog.show()
                    }
                    Resource.Status.SUCCESS -> {
                        progressDialog.dismiss()
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    Resource.Status.ERROR -> {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            requireActivity(),
                            null,
                            getString(R.string.request_error_repeat)
                        )
                    }
                    else -> {}
                }
            }
        }

        val dialog = builder.create()
        dialog.show()
    }


    companion object {
        const val TAG = "ServiceInfoFragment"
        fun getInstance(
            planObject: PlanObject,
            serviceInfo: ProfileService? = null,
            routes: Array<Route> = emptyArray()
        ): ShowInfoFragment =
            ShowInfoFragment().apply {
                // The values are stored directly on the instance rather than in the arguments
                // Bundle, which is left empty.
                this.planObject = planObject
                this.serviceInfo = serviceInfo
                this.routes = routes
                baseTag = TAG
                arguments = Bundle()
            }
    }
}
