/*
 * Builds a screen for one plan on the user's profile, entirely in code. It shows pending-action
 * rows, a summary card, grouped service lists, a description, an activate button and a delete
 * dialog. onCreateView creates every view once, then observes viewModel.profilePlan. Each non-null
 * emission refills the screen through showData, which runs showActions, showServices,
 * showActiveBtn and createMenu in that order; a null emission pops the fragment unless a delete is
 * under way. The plan id arrives in the arguments and is loaded with viewModel.loadPlan, whose
 * Resource status drives only the progress bar. State that must outlive one emission sits on the
 * view model (actionVerify, actionSelectAssets) or in the canGoBack and updateForward flags.
 */
package nexus.billing.ui.profile

import android.animation.LayoutTransition
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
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
import nexus.billing.billingKit
import nexus.billing.methods.common.Route
import nexus.billing.methods.plan.Plan
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanObject
import nexus.billing.models.getPlanDesc
import nexus.billing.models.serviceDesc
import nexus.billing.ui.asset.AssetTypeFragment
import nexus.billing.ui.checkEmptyLyt
import nexus.billing.ui.profile.voicemail.VoiceMailFragment
import nexus.billing.ui.rows.RowForward
import nexus.billing.ui.rows.RowNgn
import nexus.billing.ui.rows.RowOption
import nexus.billing.ui.rows.RowPlanAction
import nexus.billing.ui.rows.RowPlanPackage
import nexus.billing.ui.rows.RowPlanTopInfo
import nexus.core.NCPCore
import nexus.core.extentions.toDisplayNumber
import nexus.core.util.formattedAmount
import nexus.passport.ui.verification.VerifyActivity

/**
 * Create it through getInstance so that PLAN_ID is set. Without that argument, onCreateView pops
 * the fragment as soon as its view is built.
 */
class ProfilePlanViewFragment : BaseFragment() {
    companion object {
        /**
         * Passed to setBaseTag in getInstance. PLAN_ID and OPEN_ACTION below are the keys of the
         * arguments bundle.
         */
        const val TAG = "ProfilePlanViewFragment"
        const val PLAN_ID = "planId"
        const val OPEN_ACTION = "openAction"

        /**
         * With openAction true, showActions opens the first pending asset-selection or
         * identity-verification step by itself once the plan is loaded, instead of waiting for a
         * tap on its row.
         */
        fun getInstance(
            profilePlanId: String,
            openAction: Boolean = false,
        ): ProfilePlanViewFragment {
            val fragment = ProfilePlanViewFragment()
            fragment.setBaseTag(TAG)
            fragment.arguments = Bundle().apply {
                putBoolean(OPEN_ACTION, openAction)
                putString(PLAN_ID, profilePlanId)
            }

            return fragment
        }
    }

    /**
     * Menu item ids. createMenu adds items with these ids and the toolbar's item-click listener
     * compares against them.
     */
    private val MENU_DELETE = 22
    private val MENU_ADD = 11
    /**
     * Request code passed to VerifyActivity.getInstance. onActivityResult reloads the plan only
     * for results that carry this code.
     */
    private val verifyReqCode = 555
    /**
     * Scoped to this fragment by viewModels(), so the view model and its actionVerify and
     * actionSelectAssets flags outlive a re-creation of the view.
     */
    private val viewModel by viewModels<ProfilePlanViewViewModel>()

    private lateinit var progressBar: ProgressBar
    private lateinit var actionsLyt: LinearLayout

    /**
     * Info rows inside the plan card. showData fills them and hides the price row when the price
     * is not positive, and the date rows when their timestamp is null.
     */
    private lateinit var priceItem: RowOption
    private lateinit var renewItem: RowOption
    private lateinit var activeItem: RowOption

    /**
     * Shown only when the plan has a simcard service. Its switch calls setForwarding through the
     * listener set in showServices.
     */
    lateinit var forwardItem: RowForward
    private lateinit var voiceMailItem: RowOption
    /**
     * Divider above the forward and voicemail rows. showServices shows it only when at least one
     * of those two rows is visible.
     */
    private lateinit var forwardLine: View

    /**
     * Each header TextView below is paired with the container that follows it. At the end of
     * showServices, every container is passed to checkEmptyLyt together with its header.
     */
    private lateinit var assetsTv: TextView
    private lateinit var cardAssets: CardView
    private lateinit var assetsLyt: LinearLayout

    private lateinit var voiceTv: TextView
    private lateinit var voiceLyt: LinearLayout

    private lateinit var smsTv: TextView
    private lateinit var smsLyt: LinearLayout

    private lateinit var dataTv: TextView
    private lateinit var dataLyt: LinearLayout

    private lateinit var othersTv: TextView
    private lateinit var othersLyt: LinearLayout

    private lateinit var servicesTv: TextView
    private lateinit var cardServices: CardView
    private lateinit var servicesLyt: LinearLayout

    /**
     * Starts hidden. showActiveBtn decides on every emission whether it is shown.
     */
    private lateinit var addOrActiveBtn: Button
    /**
     * The delete button sets this to false, so a null profilePlan emission during the delete does
     * not pop from the observer. The delete's SUCCESS branch pops instead, after closing the
     * dialog.
     */
    private var canGoBack = true

    /**
     * Checked by the forward switch listener. When it is false, one switch change is let through
     * without calling setForwarding and the flag goes back to true. Because it is public and reset
     * after each change, setting it to false beforehand makes exactly the next change local only.
     */
    var updateForward = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        // The enter transition comes from the slide_right transition resource.
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val rootView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getTheme().getColor("key_whiteBackground"))
            // The empty listener makes the root clickable. Touches on empty areas are therefore
            // consumed here and do not reach views lying under this fragment.
            setOnClickListener { }
        }

        toolbar = MaterialToolbar(context)
        rootView.addView(toolbar, ViewUtils.linearMatchWrap())
        toolbar.apply {
            setBackgroundColor(getTheme().getColor("key_actionBar"))
            setTitleTextColor(getTheme().getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            // The toolbar's overflow popup uses the dark or light style to match the current
            // theme.
            popupTheme = if (Theme.isDark()) nexus.appui.R.style.ToolBarDark else nexus.appui.R.style.ToolBarLight
            setNavigationIcon(R.drawable.ic_arrow_back)
            elevation = Theme.dp(5f).toFloat()
            // SRC_IN replaces the arrow's own colour with the action-bar text colour, so the arrow
            // matches the title.
            navigationIcon?.setColorFilter(
                getTheme().getColor("key_actionBarText"),
                PorterDuff.Mode.SRC_IN
            )
            // Both the toolbar arrow and the back callback registered further down leave the
            // screen by popping the back stack.
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
            // Both actions use the current profilePlan value and do nothing while it is null.
            // Returning true marks every item click as handled.
            setOnMenuItemClickListener { item ->
                if (item.itemId == MENU_DELETE) {
                    viewModel.profilePlan.value?.let { showDeleteDialog(requireContext(), it) }
                } else if (item.itemId == MENU_ADD) {
                    viewModel.profilePlan.value?.let {
                        pushFragment(AddServiceFragment.getInstance(it))
                    }
                }
                true
            }
        }
        // isFillViewport stretches the content column to at least the scroll view's height when
        // the content is short.
        val scrollView = ScrollView(context).apply { isFillViewport = true }
        rootView.addView(scrollView, ViewUtils.linearMatchMatch())

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // LayoutTransition animates the children that showData and showServices show, hide, add
        // and remove on each plan emission.
        container.layoutTransition = LayoutTransition()
        container.isClickable = true
        scrollView.addView(container, ViewUtils.scrollMatchMatch())

        // Holds the rows for pending actions, rebuilt by showActions. Being added first, it sits
        // above the plan card.
        actionsLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, Theme.dp(15f), 0, 0)
        }

        container.addView(actionsLyt, ViewUtils.linearMatchWrap())

        // Hidden until the first non-null plan arrives. The observer then shows it and makes a tap
        // on it open ShowInfoFragment for the whole plan.
        val cardPlanInfo = CardView(context).apply {
            background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
            cardElevation = Theme.dp(5f).toFloat()
            radius = Theme.dp(10f).toFloat()
            visibility = View.GONE
        }

        container.addView(cardPlanInfo, ViewUtils.linearMatchWrap().apply {
            setMargins(Theme.dp(20f), Theme.dp(20f), Theme.dp(20f), Theme.dp(10f))
        })

        // space for card view

        val cardLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            Theme.dp(10f).also { setPadding(it, it, it, it) }
        }

        cardPlanInfo.addView(cardLyt, ViewUtils.linearMatchWrap())

        // top plan info

        val topInfo = RowPlanTopInfo(context)
        // Filled with the plan through showData in the profilePlan observer, and again on every
        // later emission.
        cardLyt.addView(topInfo, ViewUtils.linearMatchWrap().apply {
            bottomMargin = Theme.dp(10f)
        })

        // divider under plan title

        cardLyt.addView(View(context).apply {
            setBackgroundColor(Theme.getColor("key_dividerGrey"))
        }, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))

        // plan price

        priceItem = RowOption(context)
        // The price, renewal and "active since" rows have no background and are only filled with
        // text. They get no click listener.
        priceItem.apply {
            background = null
            icon.setImageResource(R.drawable.ic_cards)
            arr.visibility = View.GONE
            cardLyt.addView(this, ViewUtils.linearMatchWrap())
        }

        renewItem = RowOption(context)
        renewItem.apply {
            background = null
            icon.setImageResource(R.drawable.ic_calendar)
            arr.visibility = View.GONE
            cardLyt.addView(this, ViewUtils.linearMatchWrap())
        }

        activeItem = RowOption(context)
        activeItem.apply {
            background = null
            icon.setImageResource(R.drawable.ic_checkmark)
            icon.setPadding(Theme.dp(3f), Theme.dp(3f), Theme.dp(3f), Theme.dp(3f))
            arr.visibility = View.GONE
            cardLyt.addView(this, ViewUtils.linearMatchWrap())
        }


        // One pixel high and as wide as the card, like the divider under the title.
        forwardLine = View(context).apply {
            setBackgroundColor(Theme.getColor("key_dividerGrey"))
            cardLyt.addView(this, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
        }

        // forward calls
        forwardItem = RowForward(context)
        // The switch's state and listener are set in showServices, not here, because they depend
        // on the simcard service's id and its forwarded flag.
        forwardItem.apply {
            icon.setImageResource(R.drawable.ic_forwarding)
            icon.setPadding(Theme.dp(3f), Theme.dp(3f), Theme.dp(3f), Theme.dp(3f))
            cardLyt.addView(this, ViewUtils.linearMatchWrap())
        }

        voiceMailItem = RowOption(context)
        // Its visibility is set only by showServices. It hides the row first and shows it only for
        // a voicemail service, setting the value text and the tap target at that point.
        voiceMailItem.apply {
            icon.setPadding(Theme.dp(3f), Theme.dp(3f), Theme.dp(3f), Theme.dp(3f))
            setPadding(0, Theme.dp(4f), 0, Theme.dp(4f))
            arr.visibility = View.GONE
            nameTv.setText(R.string.voice_mail)
            icon.setImageResource(R.drawable.ic_voicemail)
            cardLyt.addView(this, ViewUtils.linearMatchWrap())
        }

        // Starts hidden. checkEmptyLyt is called with it and assetsLyt after each rebuild of the
        // service lists.
        assetsTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.assets)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }

        // Holds one RowNgn per asset service. Like cardServices, it is made visible by the
        // profilePlan observer on every non-null plan.
        cardAssets = CardView(context).apply {
            visibility = View.GONE
            background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
            cardElevation = Theme.dp(5f).toFloat()
            radius = Theme.dp(10f).toFloat()
            container.addView(this, ViewUtils.linearMatchWrap().apply {
                setMargins(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(10f))
            })
        }

        assetsLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            Theme.dp(10f).also { setPadding(it, it, it, it) }
            cardAssets.addView(this, ViewUtils.linearMatchWrap())
        }

        // VOICE services
        voiceTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.voice_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }


        voiceLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            container.addView(this, ViewUtils.linearMatchWrap())
        }

        // sms services
        smsTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.sms)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }


        smsLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            container.addView(this, ViewUtils.linearMatchWrap())
        }

        // data services
        dataTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.data_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }

        dataLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            container.addView(this, ViewUtils.linearMatchWrap())
        }

        // others services
        othersTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.others_service)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }

        othersLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            container.addView(this, ViewUtils.linearMatchWrap())
        }

        // Header and card for services that are neither package, route, simcard, voicemail nor
        // asset. These fall into the else branch of showServices.
        servicesTv = TextView(context).apply {
            visibility = View.GONE
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            isAllCaps = true
            text = getString(R.string.services)
            setPadding(Theme.dp(25f), Theme.dp(10f), 0, 0)
        }

        cardServices = CardView(context).apply {
            visibility = View.GONE
            background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
            cardElevation = Theme.dp(5f).toFloat()
            radius = Theme.dp(10f).toFloat()
            container.addView(this, ViewUtils.linearMatchWrap().apply {
                setMargins(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(10f))
            })
        }

        servicesLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            Theme.dp(10f).also { setPadding(it, it, it, it) }
            cardServices.addView(this, ViewUtils.linearMatchWrap())
        }

        // Holds the plan's long description text. It is hidden whenever that text is null or
        // empty.
        val descTv = TextView(context).apply {
            container.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            this.typeface = Theme.font
            setTextColor(getTheme().getColor("key_greyColor"))
            Theme.dp(20f).also { setPadding(it, it, it, it) }
        }

        // activate plan button
        addOrActiveBtn = Button(requireContext()).apply {
            background = ViewUtils.getRect(
                resources.getColor(R.color.green),
                Theme.dp(8f)
            )
            setTextColor(Color.WHITE)
            visibility = View.GONE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            this.typeface = Theme.font
            setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
            isAllCaps = false

            container.addView(this, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(45f), 0f).apply {
                setMargins(Theme.dp(20f), Theme.dp(20f), Theme.dp(20f), Theme.dp(5f))
            })

        }

        addOrActiveBtn.text = getString(R.string.activate)

        // The debounced listener keeps rapid taps from starting several activation requests.
        addOrActiveBtn.setDebounceClickListener {
            activatePlan()
        }

        // progressBar
        FrameLayout(context).apply {
            container.addView(this, ViewUtils.linearMatchWrap())

            progressBar = ProgressBar(context)
            progressBar.visibility = View.GONE
            addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER))
        }

        // ==============================
        // VIEW MODEL OBSERVERS


        viewModel.profilePlan.observe(viewLifecycleOwner) { plan ->
            if (plan == null) {
                // A null plan leaves the screen, except while a delete is in progress (canGoBack
                // is false).
                if (canGoBack)
                    (activity as? FragmentActivity)
                        ?.supportFragmentManager?.popBackStack()
            } else {
                // The title falls back to the raw plan name when getPlanDesc returns null or its
                // title is null.
                val title = plan.getPlanDesc()?.title ?: plan.plan.name
                setTitle(title)

                topInfo.showData(plan)
                // The listener is set again on every emission, so the tap always opens the plan
                // object of the latest emission.
                cardPlanInfo.setDebounceClickListener {
                    pushFragment(ShowInfoFragment.getInstance(plan, null))
                }
                descTv.text = plan.getPlanDesc()?.longText
                if (plan.getPlanDesc()?.longText.isNullOrEmpty()) {
                    descTv.visibility = View.GONE
                } else {
                    descTv.visibility = View.VISIBLE
                }
                // The plan card and both service cards become visible on each emission. The list
                // headers are then handled by checkEmptyLyt inside showData.
                cardPlanInfo.visibility = View.VISIBLE
                cardServices.visibility = View.VISIBLE
                cardAssets.visibility = View.VISIBLE
                showData(plan)
            }
        }

        // Only the Resource status of loadPlan is used here: the progress bar and an error dialog.
        // The plan content reaches the screen only through the profilePlan observer above.
        arguments?.getString(PLAN_ID)?.let {
            viewModel.loadPlan(it).observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.Status.LOADING -> progressBar.visibility = View.VISIBLE

                    Resource.Status.ERROR -> {
                        progressBar.visibility = View.GONE
                        ViewUtils.showErrorDialog(
                            requireActivity(),
                            null,
                            getString(R.string.request_error_repeat)
                        )
                    }

                    Resource.Status.SUCCESS -> progressBar.visibility = View.GONE
                }
            }
        } ?: run {
            // Without a PLAN_ID argument there is nothing to load, so the fragment pops itself
            // unless a delete is in progress.
            if (canGoBack)
                activity?.supportFragmentManager?.popBackStack()
        }


        activity?.let {
            // Registered with viewLifecycleOwner, so the callback is removed when the view is
            // destroyed. It pops only while the fragment is visible, and otherwise consumes the
            // back press without popping.
            it.onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        if (isEnabled && isVisible) {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                },
            )
        }

        rootView.layoutParams = ViewUtils.frameMatchMatch()
        return rootView
    }

    /**
     * Runs when the activate button is tapped, and also automatically from showActions. Nothing
     * happens while profilePlan is null. The progress dialog is shown on LOADING and dismissed on
     * ERROR or SUCCESS, with an error dialog on ERROR.
     */
    internal fun activatePlan() {

        viewModel.profilePlan.value?.let { plan ->
            viewModel.activatePlan(plan.plan.id).observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.Status.LOADING -> getProgressDialog().show()

                    Resource.Status.ERROR -> {
                        getProgressDialog().dismiss()
                        ViewUtils.showErrorDialog(
                            requireActivity(),
                            null,
                            getString(R.string.request_error_repeat)
                        )
                    }

                    Resource.Status.SUCCESS -> getProgressDialog().dismiss()
                }
            }
        }

    }

    /**
     * Called from showData on every emission. Clearing first keeps repeated emissions from adding
     * duplicate Delete and Add items.
     */
    private fun createMenu() {
        toolbar.menu?.clear()
        viewModel.profilePlan.value?.let { item ->
            if (item.planInfo.type != Plan.Types.external)
                toolbar.menu?.add(0, MENU_DELETE, 0, R.string.delete)?.setShowAsAction(0)

            // Keeps the optional services of planInfo that the plan does not have yet. Example:
            // planInfo offers A and C as optional and B with another activation, and the plan
            // already has A. Only C is kept, so the Add item is shown.
            val services = item.planInfo.services.filter { availiable ->
                val added = item.plan.services.firstOrNull { added ->
                    added.serviceID == availiable.id
                }

                added == null && availiable.activation == Service.Activation.optional
            }

            if (services.isNotEmpty())
                // In MenuItem terms, setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so Add stays as
                // an icon on the toolbar. Delete's 0 (SHOW_AS_ACTION_NEVER) puts it in the
                // overflow menu.
                toolbar.menu?.add(0, MENU_ADD, 0, R.string.add)?.setIcon(
                    ViewUtils.getMenuIcon(R.drawable.ic_add, requireContext())
                )?.setShowAsAction(2)

        }
    }

    /**
     * Fills the plan card from planObject, then hands off to showActions, showServices (with
     * services in the removed state dropped), showActiveBtn and createMenu.
     */
    private fun showData(planObject: PlanObject) {
        // day, week, average month and year in milliseconds
        val interval = when (planObject.plan.recurringInterval?.toLong() ?: 0L) {
            86400000L -> getString(R.string.daily)
            604800000L -> getString(R.string.weekly)
            2629743000L -> getString(R.string.monthly)
            31556926000L -> getString(R.string.yearly)
            else -> ""
        }

        priceItem.apply {
            val amount = planObject.price

            // Formatted price plus the interval label. When the label is empty, the text ends with
            // a trailing space.
            nameTv.text = amount.formattedAmount(planObject.currency) + " $interval"
            // A price of zero or less hides the whole row.
            visibility = if (amount > 0) View.VISIBLE else View.GONE
        }

        // The timestamp is converted with toLong and read by Date as milliseconds since the epoch.
        // It is formatted with the full month name, then day and year.
        planObject.plan.nextActivationAt?.let {
            renewItem.visibility = View.VISIBLE
            renewItem.nameTv.text = getString(R.string.renews) + " " +
                    SimpleDateFormat("MMMM dd, yyyy").format(Date(it.toLong()))
        } ?: run { renewItem.visibility = View.GONE }

        planObject.plan.activatedAt?.let {
            activeItem.visibility = View.VISIBLE
            activeItem.nameTv.text = getString(R.string.active_since) + " " +
                    SimpleDateFormat("MMMM dd, yyyy").format(Date(it.toLong()))
        } ?: run { activeItem.visibility = View.GONE }

        showActions(planObject.plan.actions)
        // Services in the removed state are dropped here. showServices also drops those in the
        // completed state.
        val activeServices = planObject.plan.services.filter {
            it.state != ProfileService.State.removed
        }.toTypedArray()
        showServices(activeServices)
        showActiveBtn()
        createMenu()
    }

    /**
     * For each action, the identity, asset, support and balance parts are tried in that order. The
     * first part whose info is non-null decides, and a row is built only if that info is pending.
     * Example: an action with identity info in a non-pending state and a pending asset gets no
     * row, because the let returns Unit and the elvis chain stops there.
     */
    private fun showActions(actions: Array<ProfilePlan.Action>) {
        actionsLyt.removeAllViews()
        // Set to false by a pending asset or support action, which blocks the automatic activation
        // at the end. Pending identity or balance actions leave it true.
        var checkForActivate = true
        actions.forEach { action ->
            var actionItem: RowPlanAction? = null
            action.identity?.info?.let {
                if (action.identity.info.state == ProfilePlan.Action.State.pending) {
                    // Remembers the first required verification of a pending identity action. The
                    // OPEN_ACTION path below uses it to launch verification without a tap.
                    viewModel.actionVerify = action.identity.info.required.firstOrNull()
                    actionItem =
                        RowPlanAction(requireContext()).apply {
                            setOnClickListener {
                                viewModel.profilePlan.value?.let {
                                    // The verification may be null, and then a null country and
                                    // level are passed to VerifyActivity. The result comes back to
                                    // onActivityResult under verifyReqCode.
                                    action.identity.info.required.firstOrNull().let { verification ->
                                        VerifyActivity.getInstance(this@ProfilePlanViewFragment,
                                            verification?.country, verification?.level, verifyReqCode)
                                    }
                                }
                            }
                        }
                }
            } ?: run {
                action.asset?.info?.let {
                    if (action.asset.info.state == ProfilePlan.Action.State.pending) {

                        // Set to true only while it is still null. Once the OPEN_ACTION path has
                        // set it to false, later emissions do not open asset selection again.
                        if (viewModel.actionSelectAssets == null)
                            viewModel.actionSelectAssets = true

                        checkForActivate = false
                        actionItem =
                            RowPlanAction(requireContext()).apply {
                                setOnClickListener {
                                    viewModel.profilePlan.value?.let {
                                        pushFragment(AssetTypeFragment.getInstance(it))
                                    }
                                }
                            }
                    }
                } ?: run {
                    action.support?.info?.let {
                        if (action.support.info.state == ProfilePlan.Action.State.pending) {
                            checkForActivate = false
                            actionItem =
                                RowPlanAction(requireContext()).apply {
                                    this.setOnClickListener {
                                        viewModel.profilePlan.value?.let {
                                            // When billingKit, its controller or its delegate is
                                            // null, the tap does nothing.
                                            NCPCore.getInstance().billingKit?.controller?.delegate?.let {
                                                it.openSupportChat(
                                                    requireActivity() as AppCompatActivity,
                                                    nexus.appui.R.id.fragment_details,
                                                )
                                            }
                                        }
                                    }
                                }
                        }
                    } ?: run {
                        action.balance?.info?.let {
                            if (action.balance.info.state == ProfilePlan.Action.State.pending) {
                                actionItem =
                                    RowPlanAction(requireContext()).apply {
                                        setOnClickListener {
                                            viewModel.profilePlan.value?.let {

                                                // With both a payment source and a delegate, the
                                                // top-up screen opens and the listener returns
                                                // early. With either one missing, control falls
                                                // through to the error dialog below.
                                                action.balance.info.profilePaymentSource?.let { paymentSource ->

                                                    NCPCore.getInstance().billingKit?.controller?.delegate?.let {
                                                        it.openTopUpBalance(
                                                            requireActivity() as Activity,
                                                            paymentSource
                                                        )
                                                        return@setOnClickListener
                                                    }

                                                }

                                                ViewUtils.showErrorDialog(
                                                    requireActivity(),
                                                    null,
                                                    getString(R.string.topup_balance)
                                                )
                                            }
                                        }
                                    }
                            }
                        }
                    }
                }
            }

            // actionItem is non-null only when a branch above found a pending state, so only
            // pending actions get a row.
            actionItem?.let {
                it.showData(action)
                actionsLyt.addView(it, ViewUtils.linearMatchWrap().apply {
                    setMargins(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(10f))
                })
            }
        }

        // Asset selection has precedence over verification. The verification path runs only if
        // actionVerify was set, and then clears both actionVerify and the OPEN_ACTION argument, so
        // later emissions do not relaunch it.
        arguments?.let {
            if (it.getBoolean(OPEN_ACTION, false)) {

                if (viewModel.actionSelectAssets == true) {
                    viewModel.actionSelectAssets = false
                    viewModel.profilePlan.value?.let {
                        pushFragment(AssetTypeFragment.getInstance(it))
                    }
                } else {
                    viewModel.actionVerify?.let {
                        if (viewModel.profilePlan.value != null) {
                            VerifyActivity.getInstance(this, it.country, it.level, verifyReqCode)
                            viewModel.actionVerify = null
                            arguments?.putBoolean(OPEN_ACTION, false)
                        }
                    }
                }
            }
        }

        // Hides the whole actions area when no action produced a row.
        actionsLyt.visibility = if (actionsLyt.childCount == 0) View.GONE else View.VISIBLE

        // Activation is attempted automatically for a pending plan when no asset or support action
        // is pending and, checked here, no identity action is pending. Example: a plan whose only
        // action is a pending balance top-up gets activated, while one with a pending identity
        // action does not. activatePlan is run on Main because it observes with viewLifecycleOwner
        // and shows dialogs.
        viewModel.profilePlan.value?.plan?.state?.let {
            if (it == ProfilePlan.State.pending && checkForActivate) {
                CoroutineScope(Dispatchers.IO).launch {
                    val verifyPending = actions.any { action ->
                        action.identity?.info?.state == ProfilePlan.Action.State.pending
                    }
                    if (!verifyPending) {
                        withContext(Dispatchers.Main) {
                            activatePlan()
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all service rows from scratch on each emission. Every list is emptied and the
     * forward and voicemail rows are hidden first, so services no longer present disappear.
     * Nothing happens while profilePlan is null.
     */
    private fun showServices(services: Array<ProfileService>) {
        viewModel.profilePlan.value?.let { plan ->
            servicesLyt.removeAllViews()
            assetsLyt.removeAllViews()
            voiceLyt.removeAllViews()
            smsLyt.removeAllViews()
            dataLyt.removeAllViews()
            othersLyt.removeAllViews()
            forwardItem.visibility = View.GONE
            voiceMailItem.visibility = View.GONE

            // Services in the completed state are not shown here. Removed ones were already
            // dropped by showData.
            services.filter {
                it.state != ProfileService.State.completed
            }.forEach { item ->

                when (item.type) {
                    Service.Types.`package`, Service.Types.route -> {
                        RowPlanPackage(requireContext()).apply {
                            // The row is drawn first with false for the routes argument. It is
                            // redrawn below once getPlanRoutes reports whether any routes exist.
                            showData(
                                item to plan.serviceDesc(item.serviceID),
                                plan.currency,
                                item.type == Service.Types.`package`,
                                false
                            )

                            // The click listener below reads this variable. Until getPlanRoutes
                            // returns it stays empty, so a tap before then passes no routes to
                            // ShowInfoFragment.
                            var routes = arrayOf<Route>()
                            // Launched in the view's lifecycleScope, so the lookup is cancelled if
                            // the view is destroyed. The result is applied on Main because it
                            // updates the row.
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                                val currentRoutes = viewModel.getPlanRoutes(plan.plan.planID, item.serviceID)

                                withContext(Dispatchers.Main) {
                                    routes = currentRoutes
                                    this@apply.showData(
                                        item to plan.serviceDesc(item.serviceID),
                                        plan.currency,
                                        item.type == Service.Types.`package`,
                                        currentRoutes.isNotEmpty()
                                    )
                                }
                            }

                            (ViewUtils.linearMatchWrap()).also {
                                it.setMargins(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(7f))

                                setDebounceClickListener { pushFragment(ShowInfoFragment.getInstance(plan, item, routes)) }
                                // Voice, SMS and data rows go to their own lists. Any other
                                // category, including null, goes to the others list.
                                when (item.category) {
                                    Service.Category.voice -> voiceLyt.addView(this, it)
                                    Service.Category.sms -> smsLyt.addView(this, it)
                                    Service.Category.data -> dataLyt.addView(this, it)
                                    else -> othersLyt.addView(this, it)
                                }
                                // Both buttons ask for confirmation first, through activeService
                                // or removeService, using the plan's id and the service's id.
                                activeBtn.setDebounceClickListener {
                                    activeService(plan.id, item.id)
                                }
                                removeBtn.setDebounceClickListener {
                                    removeService(plan.id, item.id)
                                }
                            }
                        }
                    }

                    Service.Types.simcard -> {
                        forwardItem.visibility = View.VISIBLE
                        // The listener is removed before isChecked is set from the service, so
                        // restoring the saved state does not send a setForwarding request.
                        forwardItem.forwardSwitch.setOnCheckedChangeListener(null)
                        forwardItem.forwardSwitch.isChecked = item.simcard?.forwarded == true

                        forwardItem.forwardSwitch.setOnCheckedChangeListener { _, isChecked ->
                            if (updateForward) {
                                // Every emission of the request, whatever its status, puts
                                // updateForward back to true.
                                viewModel.setForwarding(isChecked, item.id).observe(viewLifecycleOwner) {
                                    updateForward = true
                                }
                            } else {
                                updateForward = true
                            }
                        }
                    }

                    Service.Types.voicemail -> {
                        voiceMailItem.visibility = View.VISIBLE
                        // Shows the voicemail's name as the row value. A tap opens
                        // VoiceMailFragment for this plan and service.
                        voiceMailItem.valueTv.text = item.voicemail?.name
                        voiceMailItem.setDebounceClickListener {
                            pushFragment(VoiceMailFragment.getInstance(plan.id, item))
                        }
                    }

                    Service.Types.asset -> {
                        // An asset row shows the asset number, formatted with toDisplayNumber, in
                        // place of the service name when the service has an asset.
                        RowNgn(requireContext()).apply {
                            showData(
                                item to plan.serviceDesc(item.serviceID),
                            )
                            arr.visibility = View.GONE
                            background = null
                            item.asset?.let { asset->
                                nameTv.text = asset.number.toDisplayNumber()
                            }
                            (ViewUtils.linearMatchWrap()).also {
                                assetsLyt.addView(this, it)
                            }
                        }
                    }

                    else -> {
                        // Generic services go into the services card. A tap opens ShowInfoFragment
                        // for the plan and that service.
                        RowOption(requireContext()).apply {
                            showData(plan.serviceDesc(item.serviceID))
                            arr.visibility = View.GONE
                            background = null
                            (ViewUtils.linearMatchWrap()).also {
                                servicesLyt.addView(this, it)
                            }

                            setDebounceClickListener {
                                pushFragment(
                                    ShowInfoFragment.getInstance(plan, item)
                                )
                            }
                        }
                    }
                }

            }

            // Each container is passed to checkEmptyLyt with the header that belongs to it.
            servicesLyt.checkEmptyLyt(servicesTv)
            assetsLyt.checkEmptyLyt(assetsTv)
            voiceLyt.checkEmptyLyt(voiceTv)
            smsLyt.checkEmptyLyt(smsTv)
            dataLyt.checkEmptyLyt(dataTv)
            othersLyt.checkEmptyLyt(othersTv)

            // The divider is shown only when at least one of the two rows under it is shown.
            forwardLine.visibility = if (forwardItem.visibility == View.VISIBLE ||
                voiceMailItem.visibility == View.VISIBLE
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Asks for confirmation before activating a service. Cancel closes the dialog without a
     * request; OK sends activateService and reports progress and errors like activatePlan.
     */
    internal fun activeService(profilePlanId: String, serviceId: String) {
        AlertDialog.Builder(requireContext(), Theme.getDialogTheme()).apply {
            setMessage(getString(R.string.want_activate_service))

            setNegativeButton(nexus.appui.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }

            setPositiveButton(nexus.appui.R.string.ok) { _, _ ->
                viewModel.activateService(profilePlanId, serviceId).observe(viewLifecycleOwner) {
                    when (it.status) {
                        Resource.Status.LOADING -> getProgressDialog().show()

                        Resource.Status.ERROR -> {
                            getProgressDialog().dismiss()
                            ViewUtils.showErrorDialog(
                                requireActivity(),
                                null,
                                getString(R.string.request_error_repeat)
                            )
                        }

                        Resource.Status.SUCCESS -> getProgressDialog().dismiss()
                    }
                }
            }

            create().show()
        }
    }

    /**
     * Same flow as activeService, but OK sends removeService for the given plan and service.
     */
    internal fun removeService(profilePlanId: String, serviceId: String) {
        AlertDialog.Builder(requireContext(), Theme.getDialogTheme()).apply {
            setMessage(getString(R.string.want_delete_service))

            setNegativeButton(nexus.appui.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }

            setPositiveButton(nexus.appui.R.string.ok) { _, _ ->
                viewModel.removeService(profilePlanId, serviceId).observe(viewLifecycleOwner) {
                    when (it.status) {
                        Resource.Status.LOADING -> getProgressDialog().show()

                        Resource.Status.ERROR -> {
                            getProgressDialog().dismiss()
                            ViewUtils.showErrorDialog(
                                requireActivity(),
                                null,
                                getString(R.string.request_error_repeat)
                            )
                        }

                        Resource.Status.SUCCESS -> getProgressDialog().dismiss()
                    }
                }
            }

            create().show()
        }
    }

    /**
     * Any pending identity, asset or support action hides the button, while a pending balance
     * action does not. Example: a plan in the inactive state with only a pending balance action
     * shows the button, and one with a pending asset action hides it. Nothing changes while
     * profilePlan is null.
     */
    private fun showActiveBtn() {
        viewModel.profilePlan.value?.let {

            var showActive = true
            it.plan.actions.forEach {
                if (it.identity?.info?.state == ProfilePlan.Action.State.pending ||
                    it.asset?.info?.state == ProfilePlan.Action.State.pending ||
                    it.support?.info?.state == ProfilePlan.Action.State.pending) {
                    showActive = false
                    return@forEach
                }
            }

            if (showActive && (it.plan.state == ProfilePlan.State.pending ||
                        it.plan.state == ProfilePlan.State.inactive)) {
                addOrActiveBtn.visibility = View.VISIBLE
            } else {
                addOrActiveBtn.visibility = View.GONE
            }
        }
    }

    /**
     * Any result with verifyReqCode reloads the plan, whatever the result code. Without a view,
     * viewLifecycleOwner cannot be used, so the method returns early. An ERROR status only
     * dismisses the progress dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == verifyReqCode) {
            view ?: return

            viewModel.updateProfilePlan().observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.Status.LOADING -> { getProgressDialog().show() }
                    Resource.Status.ERROR -> { getProgressDialog().dismiss() }
                    Resource.Status.SUCCESS -> { getProgressDialog().dismiss() }
                }
            }
        }
    }

    /**
     * Builds a custom, non-cancelable confirmation dialog from code. dialog is assigned only at
     * the end, and the button listeners read it when tapped, by which time it is set.
     */
    private fun showDeleteDialog(context: Context, plan: PlanObject) {
        val builder = android.app.AlertDialog.Builder(context)
        var dialog: Dialog? = null

        val view = LinearLayout(context)
        view.apply {
            Theme.dp(20f).also { setPadding(it, it, it, it) }
            orientation = LinearLayout.VERTICAL
            background = ViewUtils.getRect(getTheme().getColor("key_blockView"), Theme.dp(10f))

            TextView(context).apply {
                text = getString(R.string.disable_plan)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setTypeface(Theme.font, Typeface.BOLD)
                setPadding(0, 0, 0, Theme.dp(5f))
                setTextColor(getTheme().getColor("key_rowTextBlack"))
                view.addView(this, ViewUtils.linearMatchWrap())
            }

            TextView(context).apply {
                text = getString(R.string.disabling_plan)
                setPadding(0, 0, 0, Theme.dp(5f))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(getTheme().getColor("key_rowTextBlack"))
                this.typeface = Theme.font
                view.addView(this, ViewUtils.linearMatchWrap())
            }

            RowPlanTopInfo(context).apply {
                showData(plan)
                view.addView(this, ViewUtils.linearMatchWrap())
            }

            // Only asset services are listed, each with its display number and, when
            // findServicePrice returns a value, its formatted price. All other service types are
            // skipped.
            plan.plan.services.forEach { item ->
                when (item.type) {
                    Service.Types.asset -> {
                        TextView(context).apply {
                            this.text = getString(R.string.phone_number)
                            setPadding(0, Theme.dp(5f), 0, 0)
                            setTextColor(getTheme().getColor("key_rowTextBlack"))
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            this.typeface = Theme.font
                            view.addView(this, ViewUtils.linearMatchWrap())
                        }

                        RowOption(context).apply {
                            nameTv.text = item.asset?.number?.toDisplayNumber()
                            plan.findServicePrice(item.serviceID)?.let {
                                valueTv.text = it.formattedAmount(plan.currency)
                            }
                            icon.setImageResource(R.drawable.ic_plan_number)
                            Theme.dp(5f).also { setPadding(0, it, 0, it) }
                            view.addView(this, ViewUtils.linearMatchWrap())
                        }
                    }
                    else -> {}
                }
            }

            TextView(context).apply {
                setTextColor(getTheme().getColor("key_rowTextBlack"))
                this.text = getString(R.string.delete_plan_desc)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                this.typeface = Theme.font
                view.addView(this, ViewUtils.linearMatchWrap())
            }

            FrameLayout(context).apply {
                setPadding(0, Theme.dp(30f), 0, Theme.dp(5f))
                view.addView(this, ViewUtils.linearMatchWrap())

                Button(context).apply {
                    background = ViewUtils.getRect(Color.RED, Theme.dp(10f))
                    text = getString(R.string.yes_delete)
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    this.typeface = Theme.font
                    setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
                    isAllCaps = false

                    addView(this, ViewUtils.frameNoDp(ViewGroup.LayoutParams.WRAP_CONTENT, Theme.dp(40f), Gravity.START))
                    setOnClickListener {
                        // Cleared before the request, so a null plan emitted during the delete
                        // does not pop the screen from the observer. It is not restored on ERROR.
                        canGoBack = false
                        viewModel.deletePlan(plan.plan.id).observe(viewLifecycleOwner) {
                            when (it.status) {
                                Resource.Status.LOADING -> getProgressDialog().show()

                                Resource.Status.ERROR -> {
                                    getProgressDialog().dismiss()
                                    ViewUtils.showErrorDialog(
                                        requireActivity(),
                                        null,
                                        getString(R.string.request_error_repeat)
                                    )
                                }

                                // On success the dialog is dismissed before the pop, so it does
                                // not outlive the fragment. On ERROR the dialog stays open for
                                // another try.
                                Resource.Status.SUCCESS -> {
                                    getProgressDialog().dismiss()
                                    dialog?.dismiss()
                                    requireActivity().supportFragmentManager.popBackStack()
                                }
                            }
                        }
                    }
                }

                Button(context).apply {
                    background = ViewUtils.getRect(0, Theme.dp(10f), context.resources.getColor(R.color.green))
                    text = getString(R.string.back)
                    setTextColor(context.resources.getColor(R.color.green))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    this.typeface = Theme.font
                    setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
                    isAllCaps = false

                    addView(this, ViewUtils.frameNoDp(ViewGroup.LayoutParams.WRAP_CONTENT, Theme.dp(40f), Gravity.END))
                    // Only closes the dialog; no request is sent and canGoBack is left unchanged.
                    setOnClickListener {
                        dialog?.dismiss()
                    }
                }
            }

            builder.setView(this)

            dialog = builder.create().apply {
                // Not cancelable, so a touch outside or the back key does not close it. Only the
                // back button or a successful delete dismisses it.
                setCancelable(false)
                show()
            }
        }


    }
}
