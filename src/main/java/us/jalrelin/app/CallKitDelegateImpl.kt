/*
 * Connects the call module to app screens and billing. Navigation methods start activities or push
 * fragments. Some of them post their work to the UI thread through MainApplication and return a
 * flag without waiting for it. Plan methods forward to the billing plan delegate with the voice
 * route type fixed, and planRoutes converts the billing route models into the call module's
 * PlanRoute.
 */
package us.jalrelin.app

import android.app.Activity
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.ui.BaseFragment
import nexus.billing.getBillingKit
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.ui.ProfilePlansActivity
import nexus.call.helpers.CallKitDelegate
import nexus.call.methods.PlanRoute
import nexus.chatui.chat.SelectParticipantsActivity
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.passport.ui.verification.VerifyActivity

import us.jalrelin.app.ui.MainActivity

class CallKitDelegateImpl(private val controller: MainController): CallKitDelegate {

    override fun openChannel(activity: Activity, channelId: String) {
        // Launched on IO only to switch straight back to Main in openChannelCoroutine, so the
        // caller returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            openChannelCoroutine(channelId, activity)
        }
    }

    /**
     * Brings the main screen forward with the chat open; MainActivity handles the intent like a
     * notification tap.
     */
    private suspend fun openChannelCoroutine(channelId: String, activity: Activity) {
        withContext(Dispatchers.Main) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.action = MainActivity.ACTION_OPEN_CHAT_BY_ID
            intent.putExtra(MainActivity.EXTRA_CHANNEL_ID, channelId)
            // If MainActivity is already in the task, CLEAR_TOP removes the activities above it.
            // SINGLE_TOP then hands the intent to the existing instance instead of creating a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }
    }

    override fun openContactDetails(
        activity: BaseFragment,
        accountId: String,
        channelId: String?,
        calls: List<PublicCall>
    ) {
        activity.pushFragment(
            ContactDetailsFragment.getInstance(
                null,
                accountId,
                null,
                channelId,
                calls
            )
        )
    }
    override fun openPayments(activity: Activity): Boolean {
        MainApplication.runOnUIThread {
            controller.openTopUp(
                activity,
                null
            )
        }
        // True is returned without waiting for the top-up screen; profilePaymentSource is passed
        // as null here.
        return true
    }

    override fun openVerification(activity: Activity, countryCode: String): Boolean {
        MainApplication.runOnUIThread {
            VerifyActivity.getInstance(
                activity,
                countryCode
            )
        }
        return true
    }

    override fun openSelectPlan(): Boolean {
        MainApplication.runOnUIThread {
            // This is started from the application context, which is not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            MainApplication.getInstance().startActivity(
                Intent(
                    MainApplication.getInstance(),
                    ProfilePlansActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        // Returns false although the plans screen is launched, unlike openPayments and
        // openVerification.
        return false
    }

    override fun selectCallPlan(
        fragment: BaseFragment,
        phoneNumber: String,
        callback: (profilePlanId: String?, name: String?, icon: String?, phoneNumber: String?) -> Unit
    ) {
        // The callback goes to the plan delegate unchanged. It receives the chosen plan's id,
        // name, icon and number, any of which may be null.
        getBillingKit(NCPCore.getInstance()).controller.planDelegate.selectPlan(
            fragment,
            ProfilePlanRoute.RouteType.voice,
            phoneNumber,
            callback
        )
    }

    override fun getPlanInfo(
        context: Context,
        profilePlanId: String,
        callback: (name: String?, icon: String?, phoneNumber: String?) -> Unit
    ) {
        getBillingKit(NCPCore.getInstance()).controller.planDelegate.getPlanInfo(
            context,
            profilePlanId,
            callback
        )
    }

    override suspend fun planRoutes(
        destination: String,
        profilePlanId: String?
    ): List<PlanRoute> {
        // Each billing route becomes one PlanRoute, in the same list order. Route and package are
        // copied field by field, and a missing one stays null. For example, an entry with only a
        // package yields PlanRoute(null, Package(total, available, callerID, profilePlanID,
        // profilePlanServiceID)).
        return getBillingKit(NCPCore.getInstance()).controller.planDelegate.planRoutes(
            ProfilePlanRoute.RouteType.voice,
            destination,
            profilePlanId
        ).map {
            PlanRoute(
                it.route?.let { r ->
                    PlanRoute.Route(
                        r.rate,
                        r.currency,
                        r.callerID,
                        r.profilePlanID,
                        r.profilePlanServiceID
                    )
                },
                it.`package`?.let { p ->
                    PlanRoute.Package(
                        p.total,
                        p.available,
                        p.callerID,
                        p.profilePlanID,
                        p.profilePlanServiceID
                    )
                }
            )
        }
    }

    override fun selectNewParticipants(
        activity: Activity,
        channelId: String,
        existsAccountIds: ArrayList<String>,
        resultCode:Int,
        resultKey:String
    ) {
        SelectParticipantsActivity.getInstance(
            activity,
            channelId,
            existsAccountIds,
            resultCode,
            resultKey
        )
    }
}
