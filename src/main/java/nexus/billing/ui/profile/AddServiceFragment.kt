/*
 * Builds, in code, a screen listing the services that can still be added to an existing plan, and
 * asks the user to confirm before adding one. onCreateView lays out a toolbar, a progress bar, an
 * empty-state label and five header-and-container pairs, then observes the view model's lookup for
 * the plan given to getInstance. On success, showServices filters the plan's services and places
 * each one as a row, either in a category container or in the generic list. Package and route rows
 * also load their routes in the background. Tapping a row calls activeService, which confirms in a
 * dialog and, once the add succeeds, pops this fragment off the back stack.
 */
package nexus.billing.ui.profile

import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.billing.ui.checkEmptyLyt
import nexus.billing.ui.formattedAmount
import nexus.billing.ui.route.PlanRoutesFragment
import nexus.billing.ui.rows.RowPlanPackage
import nexus.billing.ui.rows.RowPlanService

class AddServiceFragment: BaseFragment() {

    /**
     * Supplies the plan lookup, the route lists and the add request used below.
     */
    private val viewModel: AddServiceViewModel by viewModels()

    /**
     * Shown centred over the content only when no service passes the filter in showServices.
     */
    private lateinit var emptyTv: TextView

    /**
     * Row containers, one per category plus one for non-package services; showServices clears and
     * refills them.
     */
    private lateinit var voiceLyt: LinearLayout
    private lateinit var smsLyt: LinearLayout
    private lateinit var dataLyt: LinearLayout
    private lateinit var othersLyt: LinearLayout
    private lateinit var servicesLyt: LinearLayout

    /**
     * Section headers start hidden; after rows are added, each is passed to checkEmptyLyt together
     * with its container.
     */
    private lateinit var voiceTv: TextView
    private lateinit var smsTv: TextView
    private lateinit var dataTv: TextView
    private lateinit var othersTv: TextView
    private lateinit var servicesTv: TextView

    /**
     * Set only by getInstance and not written to the arguments bundle, so a fragment recreated by
     * the system has it null and onCreateView then pops the back stack.
     */
    private var planObject: PlanObject? = null


    companion object {
        const val TAG = "AddServiceFragment"

        /**
         * Use this factory rather than the constructor: it stores the plan and sets the base tag,
         * and the bundle it attaches stays empty.
         */
        fun getInstance(planObject: PlanObject): AddServiceFragment {
            val fragment = AddServiceFragment()
            fragment.planObject = planObject
            fragment.setBaseTag(TAG)
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transition = TransitionInflater.from(requireContext())
        enterTransition = transition.inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val context = requireContext()

        val mainLayout = LinearLayout(context).apply {
            fitsSystemWindows = true
            // A clickable root consumes touches, so they do not reach views beneath this fragment.
            isClickable = true
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_whiteBackground"))
        }

        toolbar = MaterialToolbar(context)
        mainLayout.addView(toolbar, ViewUtils.linearMatchWrap())

        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = Theme.dp(5f).toFloat()
        setTitle(R.string.add_services)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"),
            PorterDuff.Mode.SRC_IN)
        // The back arrow removes the top back-stack entry instead of finishing the activity.
        toolbar.setNavigationOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        val scrollView = ScrollView(requireContext()).apply {
            // Stretches the frame to the scroll view's height, so the centred progress bar and
            // empty label sit mid-screen even when the list is short.
            isFillViewport = true
        }
        mainLayout.addView(scrollView, ViewUtils.linearMatchMatch())

        val scrollLayout = FrameLayout(requireContext())
        scrollView.addView(scrollLayout, ViewUtils.frameMatchMatch())

        // Visible from the start; only the SUCCESS and ERROR branches of the plan observer hide
        // it.
        val progress = ProgressBar(requireContext())
        scrollLayout.addView(progress, ViewUtils.frameMatchWrap(Gravity.CENTER))

        emptyTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            text = getString(R.string.no_service_available)
            setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        }
        scrollLayout.addView(emptyTv, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val dataLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, Theme.dp(10f), 0, 0)
        }
        // Added after the progress bar and empty label, so it is drawn over them in the same
        // frame.
        scrollLayout.addView(dataLayout, ViewUtils.scrollMatchMatch())

        //////////// Voice Service ////////////////////////////////////
        voiceTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            isAllCaps = true
            text = getString(R.string.voice_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }
        // Each category is a header followed by its own vertical container, and the order of these
        // blocks fixes the order of sections on screen.
        dataLayout.addView(voiceTv, ViewUtils.linearMatchWrap())

        voiceLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        dataLayout.addView(voiceLyt, ViewUtils.linearMatchWrap())

        //////////// SMS Service ////////////////////////////////////
        smsTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            isAllCaps = true
            text = getString(R.string.sms)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }
        dataLayout.addView(smsTv, ViewUtils.linearMatchWrap())

        smsLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        dataLayout.addView(smsLyt, ViewUtils.linearMatchWrap())

        //////////// Data Service //////////////////////////
        dataTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            isAllCaps = true
            text = getString(R.string.data_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }
        dataLayout.addView(dataTv, ViewUtils.linearMatchWrap())

        dataLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        dataLayout.addView(dataLyt, ViewUtils.linearMatchWrap())

        //////////// Other Service ////////////////////////////////////
        othersTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            isAllCaps = true
            text = getString(R.string.others_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }
        dataLayout.addView(othersTv, ViewUtils.linearMatchWrap())

        othersLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        dataLayout.addView(othersLyt, ViewUtils.linearMatchWrap())

        //////////// Services Items ///////////////////////////////////
        servicesTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(Theme.getColor("key_greyColor"))
            visibility = View.GONE
            isAllCaps = true
            text =getString(R.string.services)
            setPadding(Theme.dp(25f), Theme.dp(15f), 0, 0)
        }
        // The generic services block comes last, below all category sections.
        dataLayout.addView(servicesTv, ViewUtils.linearMatchWrap())

        servicesLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        dataLayout.addView(servicesLyt, ViewUtils.linearMatchWrap())

        (planObject)?.let { plan ->
            viewModel.getPlan(plan.plan.planID).observe(viewLifecycleOwner) {
                // The observer is tied to the view lifecycle, so it stops when the view is
                // destroyed and is set up again if the view is recreated.
                when (it.status) {
                    Resource.Status.LOADING -> {
                        progress.visibility = View.VISIBLE
                    }
                    Resource.Status.SUCCESS -> {
                        progress.visibility = View.GONE
                        // A SUCCESS with null data hides the progress bar but builds no rows and
                        // leaves the empty label hidden.
                        it.data?.let { planInfo ->
                            showServices(plan, planInfo)
                        }

                    }
                    Resource.Status.ERROR -> {
                        // An error only hides the progress bar and shows no message, so the screen
                        // stays blank.
                        progress.visibility = View.GONE
                    }
                    else -> {}
                }
            }
        } ?: run {
            // With no plan there is nothing to load, so the fragment leaves at once.
            requireActivity().supportFragmentManager.popBackStack()
        }

        return mainLayout
    }

    private fun showServices(plan: PlanObject, planInfo: PlanInfo) {
        // Clearing first means a repeated SUCCESS emission rebuilds the rows instead of appending
        // duplicates.
        servicesLyt.removeAllViews()
        voiceLyt.removeAllViews()
        smsLyt.removeAllViews()
        dataLyt.removeAllViews()
        othersLyt.removeAllViews()

        // Keeps services the plan does not already contain, whose activation is optional, and that
        // are neither simcard nor voicemail. Example: plan holds service A; plan info lists A
        // optional, B optional data, C non-optional, D optional simcard, so only B remains.
        val list = planInfo.services.filter {
            (plan.plan.services.firstOrNull { service ->
                service.serviceID == it.id
            } == null) &&
                (it.activation == Service.Activation.optional) &&
                (it.type != Service.Types.simcard) && (it.type != Service.Types.voicemail)
        }

        // Decided from the filtered list, not from the containers, so it is shown only when no
        // rows are built at all.
        emptyTv.visibility = if (list.isEmpty()) { View.VISIBLE } else { View.GONE }


        list.forEach { service ->
            val lp = ViewUtils.linearMatchWrap()
            // Every row gets a 20dp side margin and a 5dp top and bottom margin.
            lp.setMargins(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(5f))
            // Package and route services go into a category section and fetch routes; every other
            // type goes into the generic services list.
            when (service.type) {
                Service.Types.`package`,
                Service.Types.route -> {
                    val item = RowPlanPackage(requireContext())
                    item.showData(service, planInfo.serviceDesc(service.id))
                    val scope = viewLifecycleOwner.lifecycleScope
                    // The route lookup runs on the IO dispatcher in the view's lifecycle scope, so
                    // it is cancelled if the view is destroyed; binding switches back to the main
                    // thread.
                    scope.launch(Dispatchers.IO) {
                        val routes = viewModel.getPlanRoutes(planInfo.planID, service.id)
                        withContext(Dispatchers.Main) {
                            item.showRoutes(routes) {
                                // Opening the routes list passes the routes together with the
                                // service currency and description.
                                pushFragment(PlanRoutesFragment.getInstance(routes, service.currency, planInfo.serviceDesc(service.id)))
                            }
                        }
                    }
                    // Categories other than voice, sms and data all fall into the others section.
                    when (service.category) {
                        Service.Category.voice -> {
                            voiceLyt.addView(item, lp)
                        }
                        Service.Category.sms -> {
                            smsLyt.addView(item, lp)
                        }
                        Service.Category.data -> {
                            dataLyt.addView(item, lp)
                        }
                        else -> {
                            othersLyt.addView(item, lp)
                        }
                    }
                    item.setDebounceClickListener {
                        // The add request uses the profile plan's id, not the planID used for the
                        // plan lookup.
                        activeService(plan.id, service)
                    }
                }
                else -> {
                    val item = RowPlanService(requireContext())
                    item.showData(service, planInfo.serviceDesc(service.id))
                    servicesLyt.addView(item, lp)
                    item.setDebounceClickListener {
                        activeService(plan.id, service)
                    }
                }
            }
        }

        // Runs only after every row is placed, so each header is checked against its filled
        // container.
        checkEmptyLyt(servicesLyt, servicesTv)
        checkEmptyLyt(voiceLyt, voiceTv)
        checkEmptyLyt(smsLyt, smsTv)
        checkEmptyLyt(dataLyt, dataTv)
        checkEmptyLyt(othersLyt, othersTv)
    }


    private fun activeService(profilePlanId: String, service: Service) {
        // A null recurring amount counts as zero, and the cost line is added only when the amount
        // is above zero. For example, an amount of 0 or null gives just the question text.
        val amountMsg = if ((service.recurringAmount ?: 0) > 0) {
            "\nService cost: ${(service.recurringAmount ?: 0).formattedAmount(service.currency)}"
        } else {
            ""
        }
        val message = getString(R.string.want_add_service) + amountMsg

        val alertBuilder = AlertDialog.Builder(requireContext(), Theme.getDialogTheme())
        alertBuilder.setMessage(message)
        alertBuilder.setNegativeButton(nexus.appui.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        alertBuilder.setPositiveButton(nexus.appui.R.string.ok) { _, _ ->
            val data = viewModel.addService(profilePlanId, service.id)
            data.observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.Status.LOADING -> {
                        // progressDialog is shown while the request is loading and dismissed in
                        // both the SUCCESS and ERROR branches.
                        progressDialog.show()
                    }
                    Resource.Status.SUCCESS -> {
                        progressDialog.dismiss()
                        // After a successful add, the fragment closes and the user returns to the
                        // previous screen.
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    Resource.Status.ERROR -> {
                        progressDialog.dismiss()
                        // On failure, the fragment stays open with its rows, so the user can tap
                        // the service and try again.
                        ViewUtils.showErrorDialog(requireActivity(), null,
                            getString(R.string.request_error_repeat))
                    }
                    else -> {}
                }
            }
        }
        alertBuilder.create().show()
    }
}
