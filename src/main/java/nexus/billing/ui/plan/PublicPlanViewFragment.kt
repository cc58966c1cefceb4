/*
 * Shows the details of one public billing plan and lets the user subscribe to it. A companion
 * factory stores the plan on the fragment, and onCreateView builds the whole screen in code: a
 * toolbar, a summary card, a card of required identity checks, header-and-list sections that group
 * the plan's services, an optional long description and a subscribe button. The button asks for
 * confirmation, then asks the view model to select the plan and watches the result. On success it
 * opens a dialog listing the pending actions of the new subscription. That dialog's continue
 * button rewinds the back stack and opens the profile view of the registered plan.
 */
package nexus.billing.ui.plan

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.methods.common.Verification
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.billing.ui.checkEmptyLyt
import nexus.billing.ui.isCoreConnected
import nexus.billing.ui.profile.ProfilePlanViewFragment
import nexus.billing.ui.route.PlanRoutesFragment
import nexus.billing.ui.rows.RowOption
import nexus.billing.ui.rows.RowPlanCountry
import nexus.billing.ui.rows.RowPlanPackage
import nexus.billing.ui.rows.RowPlanService
import nexus.billing.ui.rows.RowPlanTopInfo
import nexus.core.util.formattedAmount
import java.util.Locale

class PublicPlanViewFragment : BaseFragment() {
    /**
     * Reassigned on every onCreateView, so these lateinit views must not be touched before the
     * view exists; showIdentities and showServices depend on all of them.
     */
    private lateinit var addBtn: Button
    private lateinit var cardIdentity: CardView
    private lateinit var identityLyt: LinearLayout
    private lateinit var assetsLyt: LinearLayout
    private lateinit var dataLyt: LinearLayout
    private lateinit var smsLyt: LinearLayout
    private lateinit var voiceLyt: LinearLayout
    private lateinit var othersLyt: LinearLayout
    private lateinit var servicesLyt: LinearLayout

    /**
     * Header labels, each paired with the *Lyt container of the same prefix; showServices passes
     * each pair to checkEmptyLyt after filling the containers.
     */
    private lateinit var identityTv: TextView
    private lateinit var assetsTv: TextView
    private lateinit var dataTv: TextView
    private lateinit var smsTv: TextView
    private lateinit var voiceTv: TextView
    private lateinit var othersTv: TextView
    private lateinit var servicesTv: TextView

    private val viewModel: PublicPlanViewViewModel by viewModels()

    /**
     * Set by getInstance before the fragment is shown. Every section is built from it, and a null
     * value leaves the screen with only its empty sections and headers.
     */
    var planInfo: PlanInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        // Slide-in animation played when this fragment enters.
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        val rootView = LinearLayout(context)
        rootView.orientation = LinearLayout.VERTICAL
        rootView.setBackgroundColor(theme.getColor("key_whiteBackground"))
        // The empty listener makes the root clickable, so taps on blank space are consumed here
        // and do not reach views behind this fragment.
        rootView.setOnClickListener { }

        toolbar = MaterialToolbar(context)
        rootView.addView(toolbar, ViewUtils.linearMatchWrap())

        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)

        // Prefers the description title, then the plan name, then an empty string. For example, a
        // null description and the name "Basic" give the title "Basic".
        val title = planInfo?.description?.title ?: planInfo?.name.orEmpty()
        setTitle(title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.elevation = dp(5f).toFloat()
        toolbar.navigationIcon?.setColorFilter(
            theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN
        )
        // Back navigation pops the activity's fragment back stack rather than finishing the
        // activity.
        toolbar.setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }

        toolbar.setOnMenuItemClickListener { true }

        /**ContentLayout**/

        val scroll = ScrollView(context)
        rootView.addView(scroll, ViewUtils.linearMatchMatch())

        val scrollContent = LinearLayout(context)
        scrollContent.orientation = LinearLayout.VERTICAL
        scrollContent.setBackgroundColor(theme.getColor("key_whiteBackground"))
        // Animates the sections as their visibility changes or rows are added, such as package
        // rows that fill in once their routes have loaded.
        scrollContent.layoutTransition = LayoutTransition()
        scrollContent.isClickable = true
        scroll.addView(scrollContent, ViewUtils.scrollMatchMatch())

        /**PlanInfo**/

        val cardPlanInfo = CardView(context)
        cardPlanInfo.background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp(10f))
        cardPlanInfo.cardElevation = dp(5f).toFloat()
        cardPlanInfo.radius = dp(15f).toFloat()
        val cardParam = ViewUtils.linearMatchWrap()
        cardParam.setMargins(dp(20f), dp(20f), dp(20f), dp(10f))
        scrollContent.addView(cardPlanInfo, cardParam)

        val topInfo = RowPlanTopInfo(context)
        topInfo.setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
        cardPlanInfo.addView(topInfo, ViewUtils.linearMatchWrap())

        // Summary card; the false argument is passed through to RowPlanTopInfo unchanged.
        planInfo?.let {
            topInfo.showData(it, false)
        }

        // Header for the identity card; showIdentities hides it together with the card when no
        // verification is required.
        identityTv = TextView(context)
        scrollContent.addView(identityTv, ViewUtils.linearMatchWrap())
        identityTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        identityTv.setTextColor(Theme.getColor("key_greyColor"))
        identityTv.isAllCaps = true
        identityTv.text = getString(R.string.req_ident)
        identityTv.setPadding(dp(25f), dp(15f), 0, 0)

        /**Identities**/
        cardIdentity = CardView(context)
        cardIdentity.background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp(10f))
        cardIdentity.cardElevation = dp(5f).toFloat()
        cardIdentity.radius = dp(15f).toFloat()
        val params = ViewUtils.linearMatchWrap()
        params.setMargins(dp(20f), dp(10f), dp(20f), dp(10f))
        scrollContent.addView(cardIdentity, params)

        identityLyt = LinearLayout(context)
        identityLyt.orientation = LinearLayout.VERTICAL
        cardIdentity.addView(identityLyt, ViewUtils.linearMatchWrap())


        /**Assets**/
        assetsTv = TextView(context)
        scrollContent.addView(assetsTv, ViewUtils.linearMatchWrap())
        assetsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        assetsTv.setTextColor(Theme.getColor("key_greyColor"))
        assetsTv.isAllCaps = true
        assetsTv.text = getString(R.string.assets)
        assetsTv.setPadding(dp(25f), dp(10f), 0, 0)

        // Filled only with services whose type is asset.
        assetsLyt = LinearLayout(context)
        assetsLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(assetsLyt, ViewUtils.linearMatchWrap())


        /**Voice**/
        voiceTv = TextView(context)
        scrollContent.addView(voiceTv, ViewUtils.linearMatchWrap())
        voiceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        voiceTv.setTextColor(Theme.getColor("key_greyColor"))
        voiceTv.isAllCaps = true
        voiceTv.text = getString(R.string.voice_service)
        voiceTv.setPadding(dp(25f), dp(10f), 0, 0)

        // The voice, sms, data and others containers receive only package or route services,
        // sorted by their category.
        voiceLyt = LinearLayout(context)
        voiceLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(voiceLyt, ViewUtils.linearMatchWrap())


        /**Sms**/
        smsTv = TextView(context)
        scrollContent.addView(smsTv, ViewUtils.linearMatchWrap())
        smsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        smsTv.setTextColor(Theme.getColor("key_greyColor"))
        smsTv.isAllCaps = true
        smsTv.text = getString(R.string.sms)
        smsTv.setPadding(dp(25f), dp(10f), 0, 0)

        smsLyt = LinearLayout(context)
        smsLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(smsLyt, ViewUtils.linearMatchWrap())


        /**Data**/
        dataTv = TextView(context)
        scrollContent.addView(dataTv, ViewUtils.linearMatchWrap())
        dataTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        dataTv.setTextColor(Theme.getColor("key_greyColor"))
        dataTv.isAllCaps = true
        dataTv.text = getString(R.string.data_service)
        dataTv.setPadding(dp(25f), dp(10f), 0, 0)

        dataLyt = LinearLayout(context)
        dataLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(dataLyt, ViewUtils.linearMatchWrap())


        /**Others**/
        othersTv = TextView(context)
        scrollContent.addView(othersTv, ViewUtils.linearMatchWrap())
        othersTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        othersTv.setTextColor(Theme.getColor("key_greyColor"))
        othersTv.isAllCaps = true
        othersTv.text = getString(R.string.others_service)
        othersTv.setPadding(dp(25f), dp(10f), 0, 0)

        othersLyt = LinearLayout(context)
        othersLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(othersLyt, ViewUtils.linearMatchWrap())


        /**Services**/
        servicesTv = TextView(context)
        scrollContent.addView(servicesTv, ViewUtils.linearMatchWrap())
        servicesTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        servicesTv.setTextColor(Theme.getColor("key_greyColor"))
        servicesTv.isAllCaps = true
        servicesTv.text = getString(R.string.services)
        servicesTv.setPadding(dp(25f), dp(15f), 0, 0)

        // Receives every service whose type is neither package, route nor asset.
        servicesLyt = LinearLayout(context)
        servicesLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(servicesLyt, ViewUtils.linearMatchWrap())


        val descTv = TextView(context)
        scrollContent.addView(descTv, ViewUtils.linearMatchWrap())
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        descTv.typeface = Theme.font_2
        descTv.setTextColor(theme.getColor("key_greyColor"))
        descTv.setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
        descTv.text = planInfo?.description?.longText

        // Hidden when the long text is null or empty, so no blank padded block is shown.
        if (planInfo?.description?.longText.isNullOrEmpty()) descTv.visibility =
            View.GONE else descTv.visibility = View.VISIBLE

        addBtn = Button(requireContext())
        addBtn.background = ViewUtils.getRect(theme.getColor("key_primaryColor"), dp(8f))
        addBtn.setTextColor(Color.WHITE)
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addBtn.gravity = Gravity.CENTER
        addBtn.isAllCaps = false
        addBtn.setText(R.string.subscribe)
        val bLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45f), 0f)
        bLp.setMargins(dp(20f), dp(20f), dp(20f), dp(5f))
        scrollContent.addView(addBtn, bLp)
        // Debounced, so quick repeated taps do not open several confirmation dialogs.
        addBtn.setDebounceClickListener {
            ViewUtils.showDialog(
                requireActivity(),
                getString(R.string.subscribe),
                getString(R.string.want_subscribe)
            ) { _, _ ->

                val plan = planInfo ?: return@showDialog

                // Stops silently when isCoreConnected returns false; no request is made.
                if (!isCoreConnected(requireActivity())) return@showDialog

                // Each confirmation starts a new request and adds a new observer, bound to the
                // view lifecycle so it stops when the view is destroyed.
                val data = viewModel.selectPlan(plan.planID)
                data.observe(viewLifecycleOwner) {
                    when (it.status) {
                        Resource.Status.ERROR -> {
                            progressDialog.dismiss()
                            ViewUtils.showAlertDialog(
                                requireContext(),
                                null, getString(R.string.request_error_repeat)
                            )
                        }
                        // LOADING shows the shared progress dialog; both ERROR and SUCCESS dismiss
                        // it before showing anything else.
                        Resource.Status.LOADING -> {
                            progressDialog.show()
                        }
                        Resource.Status.SUCCESS -> {
                            progressDialog.dismiss()
                            val planObject = it.data
                            if (planObject != null) {
                                // The plan returned by the request gets the services list of the
                                // plan shown here before it is handed to the dialog.
                                planObject.planInfo.services = plan.services
                                showPlanRegisteredDialog(
                                    requireActivity() as AppCompatActivity,
                                    planObject
                                )
                            } else {
                                ViewUtils.showAlertDialog(
                                    requireContext(),
                                    null, getString(R.string.request_error_repeat)
                                )
                            }
                        }
                        else -> {}
                    }
                }
            }

        }

        // Runs after every container exists, because both helpers write into the layouts created
        // above.
        planInfo?.let {
            showIdentities(it.verificationRequired)
            showServices(it.services)
        }

        return rootView
    }

    /**
     * Clears old rows first, so repeated calls do not add duplicates. An empty array hides both
     * the header and the card. Otherwise one country row is added for each verification, with its
     * arrow and code views hidden.
     */
    private fun showIdentities(identities: Array<Verification>) {
        identityLyt.removeAllViews()

        if (identities.isEmpty()) {
            identityTv.visibility = View.GONE
            cardIdentity.visibility = View.GONE
        } else {
            identityTv.visibility = View.VISIBLE
            cardIdentity.visibility = View.VISIBLE
        }

        for (identity in identities) {
            val row = RowPlanCountry(requireContext())
            identityLyt.addView(row, ViewUtils.linearMatchWrap())
            row.arr.visibility = View.GONE
            row.codeTv.visibility = View.GONE
            row.country = identity.country
        }
    }

    /**
     * Clears all six containers and then places each non-optional service by type, so services
     * with optional activation never appear. For example, a route service with the sms category
     * goes into smsLyt, an asset goes into assetsLyt, and any other type goes into servicesLyt.
     */
    private fun showServices(services: Array<Service>) {

        servicesLyt.removeAllViews()
        voiceLyt.removeAllViews()
        smsLyt.removeAllViews()
        dataLyt.removeAllViews()
        othersLyt.removeAllViews()
        assetsLyt.removeAllViews()

        val usableServices = services.filter { it.activation != Service.Activation.optional }
        for (service in usableServices) {
            val cardLp = ViewUtils.linearMatchWrap()
            cardLp.setMargins(dp(20f), dp(5f), dp(20f), dp(5f))

            when (service.type) {
                Service.Types.`package`, Service.Types.route -> {
                    // The row is added to its section at once; its routes are attached later by
                    // the coroutine below.
                    val packageItem = RowPlanPackage(requireContext())

                    packageItem.showData(service, planInfo?.serviceDesc(service.id))
                    // Fetches routes off the main thread and returns to Main to update the row.
                    // The coroutine belongs to the view lifecycle, so it is cancelled if the view
                    // is destroyed first.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        // This local shadows the fragment field; the fetch is skipped when no plan
                        // is set.
                        val planInfo = planInfo ?: return@launch

                        val routes = viewModel.getPlanRoutes(planInfo.planID, service.id)
                        withContext(Dispatchers.Main) {
                            // Tapping the routes opens PlanRoutesFragment with the routes, the
                            // service's currency and its description; the fragment field is named
                            // explicitly because the local shadows it.
                            packageItem.showRoutes(routes) {
                                pushFragment(
                                    PlanRoutesFragment.getInstance(
                                        routes,
                                        service.currency,
                                        this@PublicPlanViewFragment.planInfo?.serviceDesc(service.id)
                                    )
                                )
                            }
                        }
                    }

                    // Voice, sms and data get their own sections; every other category falls into
                    // othersLyt.
                    when (service.category) {
                        Service.Category.voice -> voiceLyt.addView(packageItem, cardLp)
                        Service.Category.sms -> smsLyt.addView(packageItem, cardLp)
                        Service.Category.data -> dataLyt.addView(packageItem, cardLp)
                        else -> othersLyt.addView(packageItem, cardLp)
                    }
                }

                Service.Types.asset -> {
                    val rowService = RowPlanService(requireContext())
                    rowService.showData(service, planInfo?.serviceDesc(service.id))
                    assetsLyt.addView(rowService, cardLp)
                }

                else -> {
                    val rowService = RowPlanService(requireContext())
                    rowService.showData(service, planInfo?.serviceDesc(service.id))
                    servicesLyt.addView(rowService, cardLp)
                }
            }
        }

        // Each container is passed with its header once all rows are placed.
        checkEmptyLyt(servicesLyt, servicesTv)
        checkEmptyLyt(voiceLyt, voiceTv)
        checkEmptyLyt(smsLyt, smsTv)
        checkEmptyLyt(dataLyt, dataTv)
        checkEmptyLyt(othersLyt, othersTv)
        checkEmptyLyt(assetsLyt, assetsTv)
    }

    /**
     * Builds and shows a dialog that cannot be cancelled for a newly registered plan: a title, a
     * message, a plan summary, a list of pending actions and a continue button. The only way out
     * is the continue button, which also moves navigation to the profile view of the plan.
     */
    fun showPlanRegisteredDialog(context: AppCompatActivity, plan: PlanObject) {
        val builder = AlertDialog.Builder(context)
        // Declared before the dialog is built so the button listener can capture it; it is
        // assigned before show(), so it is set by the time the button can be tapped.
        var dialog: AlertDialog? = null

        val view = LinearLayout(context)
        view.setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
        view.orientation = LinearLayout.VERTICAL
        view.background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp(10f))

        val titleTv = TextView(context)
        titleTv.text = context.getString(R.string.congratulations)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
        titleTv.setPadding(0, 0, 0, dp(5f))
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        view.addView(titleTv, ViewUtils.linearMatchWrap())

        val descTv = TextView(context)
        descTv.text = context.getString(R.string.you_register_plan)
        descTv.setPadding(0, 0, 0, dp(5f))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        descTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        descTv.typeface = Theme.font_2
        view.addView(descTv, ViewUtils.linearMatchWrap())

        val infoView = RowPlanTopInfo(context)
        infoView.showData(plan)
        view.addView(infoView, ViewUtils.linearMatchWrap())

        val actionsTv = TextView(context)
        actionsTv.setTextColor(Color.RED)
        actionsTv.text = getString(R.string.required_actions)
        actionsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        actionsTv.setPadding(0, dp(10f), 0, dp(5f))
        actionsTv.typeface = Theme.font_2
        view.addView(actionsTv, ViewUtils.linearMatchWrap())

        val actionsLyt = LinearLayout(context)
        actionsLyt.orientation = LinearLayout.VERTICAL
        view.addView(actionsLyt, ViewUtils.linearMatchWrap())
        // For each action, only the first non-null part counts, checked in the order identity,
        // asset, support, balance. A row is built only when that part is pending, so actions in
        // any other state add nothing.
        for (action in plan.plan.actions) {
            var actionItem: RowOption? = null
            val identityInfo = action.identity?.info
            val assetInfo = action.asset?.info
            val supportInfo = action.support?.info
            val balanceInfo = action.balance?.info

            if (identityInfo != null) {
                if (identityInfo.state == ProfilePlan.Action.State.pending) {
                    actionItem = RowOption(context)
                    // Only the first required verification is named. Its country code serves as
                    // both language and country, so for example "DE" gives Locale("DE","DE"),
                    // whose displayCountry is "Germany" in an English locale.
                    val verification = identityInfo.required.firstOrNull()
                    actionItem.icon.setImageResource(R.drawable.ic_plan_verification)
                    if (verification != null) {
                        actionItem.nameTv?.text =
                            context.getString(R.string.verification) + " " + Locale(
                                verification.country,
                                verification.country
                            ).displayCountry
                    } else {
                        actionItem.nameTv?.text = context.getString(R.string.verification)
                    }
                }
            } else if (assetInfo != null) {
                if (assetInfo.state == ProfilePlan.Action.State.pending) {
                    actionItem = RowOption(context)
                    actionItem.icon.setImageResource(R.drawable.ic_sim)
                    actionItem.nameTv.text = context.getString(R.string.select_did_number)
                }
            } else if (supportInfo != null) {
                if (supportInfo.state == ProfilePlan.Action.State.pending) {
                    actionItem = RowOption(context)
                    actionItem.nameTv.text = context.getString(R.string.talk_to_support)
                    actionItem.icon.setImageResource(R.drawable.ic_support)

                }
            } else if (balanceInfo != null) {
                if (balanceInfo.state == ProfilePlan.Action.State.pending) {
                    actionItem = RowOption(context)
                    actionItem.nameTv.text = context.getString(R.string.payment_required)
                    actionItem.icon.setImageResource(R.drawable.ic_balance)
                    // Shows the required amount formatted with the balance currency.
                    actionItem.valueTv.text =
                        balanceInfo.required.formattedAmount(balanceInfo.currency)
                }
            }

            if (actionItem != null) {
                // Rows are shown as plain entries: the background is removed and the arrow hidden.
                actionItem.background = null
                actionItem.arr.visibility = View.GONE
                actionsLyt.addView(actionItem, ViewUtils.linearMatchWrap())
            }
        }

        // The header and list are hidden when no action is pending, so the dialog shows no empty
        // "required actions" block.
        if (actionsLyt.childCount == 0) {
            actionsTv.visibility = View.GONE
            actionsLyt.visibility = View.GONE
        } else {
            actionsTv.visibility = View.VISIBLE
            actionsLyt.visibility = View.VISIBLE
        }

        val planDescTv = TextView(context)
        planDescTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        planDescTv.text = context.getString(R.string.plan_registered_desc)
        planDescTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        planDescTv.setPadding(0, dp(10f), 0, 0)
        planDescTv.typeface = Theme.font_2
        view.addView(planDescTv, ViewUtils.linearMatchWrap())

        val okBtn = Button(context)
        okBtn.background = ViewUtils.getRect(context.resources.getColor(R.color.green), dp(10f))
        okBtn.text = context.getString(R.string.continuee)
        okBtn.setTextColor(Color.WHITE)
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        okBtn.typeface = Theme.font_2
        okBtn.setPadding(dp(20f), 0, dp(20f), 0)
        okBtn.isAllCaps = false
        val sLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40f), 0f)
        sLp.gravity = Gravity.END
        sLp.topMargin = dp(35f)
        sLp.bottomMargin = dp(5f)
        view.addView(okBtn, sLp)

        okBtn.setOnClickListener {
            dialog?.dismiss()

            val fragment = ProfilePlanViewFragment.getInstance(plan.id, true)
            val fm = context.supportFragmentManager
            // With more than one back stack entry, it pops back to the entry at index 1 inclusive
            // and keeps only the first. For example, [A, B, C] becomes [A]. With one entry or
            // none, only the top entry is popped.
            if (fm.backStackEntryCount > 1) {
                val first = fm.getBackStackEntryAt(1)
                fm.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                fm.popBackStack()
            }

            // Then the profile view of the registered plan replaces the details container and is
            // added to the back stack, so Back returns to what remained after the pop.
            fm.beginTransaction().setReorderingAllowed(true)
                .replace(nexus.appui.R.id.fragment_details, fragment, fragment.baseTag).addToBackStack(null)
                .commit()
        }

        builder.setView(view)
        dialog = builder.create()
        // Cannot be cancelled, so back presses and outside taps do not close it; continue is the
        // only exit.
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {
        const val TAG = "PublicPlanViewFragment"
        /**
         * Stores the plan directly on the fragment rather than in the arguments, which stay an
         * empty bundle; baseTag is set to TAG before the fragment is returned.
         */
        fun getInstance(plan: PlanInfo): PublicPlanViewFragment {
            val fragment = PublicPlanViewFragment()
            fragment.baseTag = TAG
            fragment.planInfo = plan
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
