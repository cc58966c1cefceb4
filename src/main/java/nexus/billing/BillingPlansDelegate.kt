/*
 * Hooks the host app implements for plan screens: route lookup and SMS sending suspend, while plan
 * selection and plan info report back through callbacks of four and three nullable strings instead
 * of return values.
 */
package nexus.billing

import android.content.Context

import nexus.appui.ui.BaseFragment
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute

interface BillingPlansDelegate {

    suspend fun planRoutes(
        type: ProfilePlanRoute.RouteType,
        destination: String,
        profilePlanId: String?
    ): Array<ProfilePlanRoute.Response.Routes>

    fun selectPlan(
        fragment: BaseFragment,
        type: ProfilePlanRoute.RouteType,
        phoneNumber: String,
        callback: (String?, String?, String?, String?) -> Unit
    )

    suspend fun sendSms(
        profilePlanId: String,
        profileServiceId: String,
        phoneNumber: String,
        text: String
    ): String?

    fun getPlanInfo(
        context: Context,
        profilePlanId: String,
        callback: (String?, String?, String?) -> Unit
    )
}
