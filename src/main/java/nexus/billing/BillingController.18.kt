package nexus.billing

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class BillingController : AnyController() {

    /**
     * Returns null when the response carries no result; an error is only logged, never thrown to
     * the caller.
     */
    suspend fun requestPlanServiceRemove(profilePlanId: String, profilePlanServiceId: String): PlanObject? {
        val request = ProfilePlanServiceRemove(
            ProfilePlanServiceRemove.Params(
                profilePlanId = profilePlanId,
                profilePlanServiceId = profilePlanServiceId
            )
        )
        // Sent with the network controller's default request type and timeout
        val response: ResponseModel<ProfilePlanServiceRemove.Response> = core.network.request(request)
        var result: PlanObject? = null
        response.result?.apply {
            // The language is read after the response arrives, so the plan is saved under whatever
            // language is current then.
            val planLanguage = NCPCore.currentLanguage
            result = saveProfilePlan(planLanguage, this, true)
        }
        response.error?.apply {
            Logger.log("requestPlanServiceAdd", this)
        }
        return result
    }

}
