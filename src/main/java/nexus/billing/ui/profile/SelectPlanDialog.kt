/*
 * Builds a bottom sheet that lists the user's plans for calls or SMS in three sections: current
 * plans, plans that need action, and recommended plans. The constructor builds the whole view tree
 * and starts loading at once, from the billing controller on an IO coroutine. Rows are added on
 * the main thread only if the sheet is already showing, so show() should follow construction
 * closely. Tapping a row either passes the plan to the listener or opens a plan screen, and then
 * closes the sheet.
 */
package nexus.billing.ui.profile

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.setMargins
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.getBillingKit
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.billing.ui.plan.PublicPlanViewFragment
import nexus.billing.ui.rows.RowSelectPlanView
import nexus.core.NCPCore
import nexus.core.util.Logger
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the sheet, its views and the listener. type selects call or SMS wording and is passed to
 * each plan row and the route request.
 */
class SelectPlanDialog(val fragment: BaseFragment, var type: ProfilePlanRoute.RouteType, var phoneNumber: String) : BaseDialog() {

    private val bag = CompositeDisposable()
    var bottomDialog: BottomSheetDialog? = null

    private val scrollView: ScrollView
    private val recommendInfoLyt: LinearLayout
    private val infoImg: ImageView
    val myTariffTv: TextView
    val myTariffLyt: LinearLayout
    val actionPlanTv: TextView
    val actionPlansLyt: LinearLayout
    val recommendTv: TextView
    val recommendLyt: LinearLayout
    /**
     * Stays visible until loading reaches the main thread, and stays visible if an exception is
     * thrown before then.
     */
    var progressBar: ProgressBar

    /**
     * Set only by show(). Until then plan clicks reach no one, because the call is made with ?.
     */
    var listener: SelectPlanListener? = null

    companion object {
        /**
         * Does the same as calling the constructor, so loading starts here too.
         */
        @JvmStatic
        fun getInstance(fragment: BaseFragment, type: ProfilePlanRoute.RouteType, phoneNumber: String) = SelectPlanDialog(fragment, type, phoneNumber)
    }

    /**
     * Receives the chosen plan for rows that need no user action. The sheet closes right after the
     * call.
     */
    fun interface SelectPlanListener {
        fun planSelected(planObject: PlanObject)
    }

    init {
        val font = Theme.font_2
        // The sheet is created before any content. setContentView only runs at the end of init,
        // after the view tree is complete.
        bottomDialog = BottomSheetDialog(fragment.requireActivity(), nexus.appui.R.style.SheetDialog)
        val mContext = fragment.requireActivity()

        scrollView = ScrollView(mContext)

        val contentLyt = LinearLayout(mContext)
        scrollView.addView(contentLyt, ViewUtils.scrollMatchWrap())
        contentLyt.background = ViewUtils.getRect(Theme.getColor("key_mainBackground"), Theme.dp(15f), Theme.dp(15f), 0, 0)
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.setPadding(0, 0, 0, Theme.dp(50f))

        val title = TextView(mContext)
        contentLyt.addView(title, ViewUtils.linearMatchWrap())
        title.setTypeface(font, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        // RouteType.voice gives the calls title, and any other type falls back to the SMS title.
        // The text at 99 follows the same rule.
        title.setText(if (type == ProfilePlanRoute.RouteType.voice) R.string.calls else R.string.sms)
        title.setPadding(0, Theme.dp(10f), 0, Theme.dp(10f))
        title.setTextColor(Theme.getColor("key_primaryColor"))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        recommendInfoLyt = LinearLayout(mContext)
        recommendInfoLyt.gravity = Gravity.CENTER_HORIZONTAL
        recommendInfoLyt.setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        recommendInfoLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(recommendInfoLyt, ViewUtils.linearMatchWrap())

        infoImg = ImageView(mContext)
        recommendInfoLyt.addView(infoImg, ViewUtils.linearParams(120, 120))
        infoImg.setImageResource(R.drawable.select_plan_image)
        val recommendInfoTv = TextView(mContext)
        recommendInfoLyt.addView(recommendInfoTv, ViewUtils.linearMatchWrap())
        recommendInfoTv.setText(if (type == ProfilePlanRoute.RouteType.voice) R.string.select_call_plan_info else R.string.select_sms_plan_info)
        recommendInfoTv.setPadding(0, Theme.dp(10f), 0, 0)
        recommendInfoTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        recommendInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)


        myTariffTv = TextView(mContext)
        contentLyt.addView(myTariffTv, ViewUtils.linearMatchWrap())
        myTariffTv.setTypeface(font, Typeface.BOLD)
        // Section headers start GONE. loadPlans reveals each one only when its layout received at
        // least one row.
        myTariffTv.visibility = View.GONE
        myTariffTv.setText(R.string.your_tariff_plans)
        myTariffTv.setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        myTariffTv.setTextColor(Theme.getColor("key_primaryColor"))
        myTariffTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        myTariffLyt = LinearLayout(mContext)
        myTariffLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(myTariffLyt)


        actionPlanTv = TextView(mContext)
        contentLyt.addView(actionPlanTv, ViewUtils.linearMatchWrap())
        actionPlanTv.setTypeface(font, Typeface.BOLD)
        actionPlanTv.visibility = View.GONE
        actionPlanTv.setText(R.string.action_required)
        actionPlanTv.setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        actionPlanTv.setTextColor(Theme.getColor("key_primaryColor"))
        actionPlanTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        actionPlansLyt = LinearLayout(mContext)
        actionPlansLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(actionPlansLyt)


        recommendTv = TextView(mContext)
        contentLyt.addView(recommendTv, ViewUtils.linearMatchWrap())
        recommendTv.setTypeface(font, Typeface.BOLD)
        recommendTv.text = mContext.getString(R.string.recommended)
        recommendTv.visibility = View.GONE
        recommendTv.setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        recommendTv.setTextColor(Theme.getColor("key_primaryColor"))
        recommendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        recommendLyt = LinearLayout(mContext)
        // Unlike the two layouts above it, this layout is hidden until recommended plans arrive.
        // An empty layout with wrap height adds no space anyway.
        recommendLyt.visibility = View.GONE
        recommendLyt.orientation = LinearLayout.VERTICAL
        contentLyt.addView(recommendLyt)


        progressBar = ProgressBar(mContext)
        // Added last, so the spinner sits below every section while loading runs.
        contentLyt.addView(progressBar, ViewUtils.linearWrapWrap().also {
            it.setMargins(Theme.dp(20f))
            it.gravity = Gravity.CENTER
        })

        // Runs asynchronously, so the views above must already exist. Rows land later on the main
        // thread.
        loadPlans()

        bottomDialog?.setContentView(scrollView, ViewUtils.frameMatchWrap())
    }

    private fun loadPlans() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An empty phone number skips the route request. plansRoute is then null, all
                // profile plans go under "your tariff plans" with no route, and no recommendations
                // load.
                val plansRoute = if (phoneNumber.isEmpty()) null else getBillingKit(NCPCore.instance).controller.requestProfilePlanRoute(type, phoneNumber, null)

                // Sorted by plan state, highest first. For example, states 2, 0, 1 are shown in
                // the order 2, 1, 0.
                val myPlans = getBillingKit(NCPCore.instance).controller.getProfilePlans(NCPCore.currentLanguage).sortedByDescending { it.plan.state }

                withContext(Dispatchers.Main) {
                    // If the sheet is not showing yet, or was dismissed before the load finished,
                    // no rows are added at all. The spinner is still hidden below.
                    if (bottomDialog?.isShowing == true) {
                        for (plan in myPlans) {
                            if (plansRoute != null) {
                                // A plan is linked to its route when the route's profilePlanId
                                // equals the plan's id. Matched plans show route details under the
                                // current plans.
                                val route = plansRoute.routes.find { it.profilePlanId() == plan.id }
                                if (route != null)
                                    showPlan(plan, myTariffLyt, route)
                                else {
                                    // Plans without a route but listed in the profile plans need user action
                                    val profile = plansRoute.profilePlans?.find { it.id == plan.id }
                                    if (profile != null)
                                        // A plan with no route and no entry in profilePlans is
                                        // dropped from every section.
                                        showPlan(plan, actionPlansLyt, action = true)
                                }
                            } else
                                showPlan(plan, myTariffLyt)
                        }

                        if (plansRoute != null) {
                            val plans = arrayListOf<PlanInfo>()
                            for (plan in plansRoute.plans) {
                                // Recommended plans are fetched one by one by id. Ids that return
                                // null are skipped, so the list may be shorter than
                                // plansRoute.plans.
                                val planInfo = getBillingKit(NCPCore.instance).controller.requestGetPlanWithInfo(plan.id)
                                if (planInfo != null) {
                                    plans.add(planInfo)
                                }
                            }
                            if (plans.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    if (bottomDialog?.isShowing == true) {
                                        for (plan in plans) {
                                            showPlan(plan, recommendLyt)
                                        }
                                    }
                                    // The recommended header and layout become visible whenever
                                    // some plans loaded, even if the sheet had closed and no rows
                                    // were added.
                                    recommendLyt.visibility = View.VISIBLE
                                    recommendTv.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    progressBar.visibility = View.GONE

                    // childCount is the real test for each section. A section whose plans were all
                    // filtered out keeps its header hidden.
                    if (myTariffLyt.childCount > 0) {
                        myTariffTv.visibility = View.VISIBLE
                        myTariffLyt.visibility = View.VISIBLE
                    }
                    if (actionPlansLyt.childCount > 0) {
                        actionPlanTv.visibility = View.VISIBLE
                        actionPlansLyt.visibility = View.VISIBLE
                    }
                }
            } catch (ex: Exception) {
                // Any failure in the requests or UI work is only logged, and the sheet keeps
                // whatever it showed so far.
                Logger.log("SelectPlanDialog:loadPlans", ex.toString(), true)
            }
        }
    }

    /**
     * Adds one plan row to the given layout. If the fragment has no context, nothing is added.
     * With enable false the row gets no click handler. An action row opens the profile plan screen
     * by id, and any other row notifies the listener; both close the sheet.
     */
    private fun showPlan(plan: PlanObject, layout: LinearLayout, route: ProfilePlanRoute.Response.Routes? = null, enable: Boolean = true, action: Boolean = false) {
        fragment.context?.let { context ->
            val planView = RowSelectPlanView(context)
            planView.setActive(enable)
            planView.showData(plan, type, route, action)
            val lp = ViewUtils.linearMatchWrap()
            lp.setMargins(Theme.dp(20f), Theme.dp(3f), Theme.dp(20f), Theme.dp(7f))
            layout.addView(planView, lp)
            if (enable)
                planView.setDebounceClickListener {
                    if (action)
                        fragment.pushFragment(ProfilePlanViewFragment.getInstance(plan.id))
                    else
                        listener?.planSelected(plan)
                    close()
                }
        }
    }

    /**
     * Adds a recommended plan row. A tap closes the sheet first and then opens the public view of
     * that plan.
     */
    fun showPlan(plan: PlanInfo, layout: LinearLayout) {
        fragment.context?.let { context ->
            val planView = RowSelectPlanView(context)
            planView.showData(plan)
            val lp = ViewUtils.linearMatchWrap()
            lp.setMargins(Theme.dp(20f), Theme.dp(3f), Theme.dp(20f), Theme.dp(7f))
            layout.addView(planView, lp)
            planView.setDebounceClickListener {
                close()
                fragment.pushFragment(PublicPlanViewFragment.getInstance(plan))
            }
        }
    }

    /**
     * The sheet is asked to expand before show() so it opens at full height. Any exception while
     * showing is printed, not rethrown.
     */
    fun show(listener: SelectPlanListener) {
        super.show()
        try {
            this.listener = listener
            bottomDialog?.behavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomDialog?.show()
            bottomDialog?.window?.navigationBarColor = Theme.getColor("key_whiteBackground")
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun close() {
        // Dismissing makes isShowing false, so a load still running afterwards adds no more rows.
        bottomDialog?.dismiss()
        bag.clear()
    }

    /**
     * Moves the info image by half of the scroll offset, clamped to startHeight. For example, with
     * startHeight 450 px and scrollY 600, the clamp gives 450 and translationY becomes 225.
     */
    private inner class ScrollPositionObserver : ViewTreeObserver.OnScrollChangedListener {
        private val startHeight = Theme.dp(150f)

        override fun onScrollChanged() {
            // Negative overscroll values are treated as zero, so the image never moves up.
            val top = max(scrollView.scrollY, 0)

            val scrolledRange = min(top, startHeight)
            infoImg.translationY = (scrolledRange / 2).toFloat()
            val scrolledPercent = scrolledRange / startHeight.toFloat()
        }
    }
}
