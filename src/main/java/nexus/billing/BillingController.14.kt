package nexus.billing

import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.plan.PlanSelect
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

@Suppress("unused")
class BillingController : AnyController() {

    /**
     * Returns null when the response carries no result; an error is only logged, never thrown.
     */
    suspend fun requestSelectPlan(planId: String): PlanObject? {

        val req = PlanSelect(PlanSelect.Params(
            planId = planId
        ))
        // Sent over the socket with a 30 second timeout
        val response = core.network.request<PlanSelect.Params, PlanSelect.Response>(req, NetworkController.RequestType.SOCKET, 30)

        var plan: PlanObject? = null
        response.result?.let {
            // The result must be a ProfilePlan, otherwise the cast throws.
            plan = saveProfilePlan(NCPCore.currentLanguage, it as ProfilePlan, true)
        }
        response.error?.let {
            Logger.log("requestSelectPlan", it)
        }
        return plan

    }

}
