/*
 * Backs the billing plans delegate with a BillingController. Plan selection goes through a dialog,
 * plan info is fetched on an IO coroutine, and route and SMS calls forward to controller requests,
 * turning a missing response into an empty array or null id.
 */
package nexus.billing

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.ui.BaseFragment
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute.RouteType
import nexus.billing.models.getPlanDesc
import nexus.billing.ui.profile.SelectPlanDialog

class PlanDelegate(private val controller: BillingController) : BillingPlansDelegate {

    override fun selectPlan(
        fragment: BaseFragment,
        type: RouteType,
        phoneNumber: String,
        callback: (profilePlanId: String?, name: String?, icon: String?, phoneNumber: String?) -> Unit
    ) {
        SelectPlanDialog.getInstance(fragment, type, phoneNumber)
            .show {
                // The phone number comes from the first service of the chosen plan that has an
                // asset; with none, null is passed.
                val phoneNumberService = it.plan.services.find { service ->
                    service.asset != null
                }
                val assetPhoneNumber = phoneNumberService?.asset?.number
                // The name prefers the plan description title and falls back to the plan info
                // name; the icon has no fallback.
                callback(
                    it.id,
                    it.getPlanDesc()?.title ?: it.planInfo.name,
                    it.getPlanDesc()?.logo,
                    assetPhoneNumber
                )
            }
    }

    override fun getPlanInfo(
        context: Context,
        profilePlanId: String,
        callback: (name: String?, icon: String?, phoneNumber: String?) -> Unit
    ) {
        // fetch info
        CoroutineScope(Dispatchers.IO).launch {
            // Calls the getPlanInfo overload taking the controller, not this override, and this
            // method returns without waiting for the callback.
            getPlanInfo(controller, profilePlanId, callback)
        }
    }

    override suspend fun planRoutes(
        type: RouteType,
        destination: String,
        profilePlanId: String?
    ): Array<ProfilePlanRoute.Response.Routes> {
        val response = controller.requestProfilePlanRoute(
            type = type,
            destination = destination,
            profilePlanId = profilePlanId
        )
        // A null response gives an empty array.
        return response?.routes ?: arrayOf()
    }

    override suspend fun sendSms(
        profilePlanId: String,
        profileServiceId: String,
        phoneNumber: String,
        text: String
    ): String? {
        val response = controller.requestServiceSMS(
            profilePlanId = profilePlanId,
            profilePlanServiceId = profileServiceId,
            destination = phoneNumber,
            body = text
        )
        // Null when the SMS request returned no response.
        return response?.id
    }

}
