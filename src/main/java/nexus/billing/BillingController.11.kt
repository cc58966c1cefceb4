package nexus.billing

import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController() : AnyController() {

    // Selects an asset of a profile plan, then stores the plan sent back by the server.
    suspend fun requestPlanAssetsSelect(profilePlanId: String,serviceId: String,
        assetId: String): PlanObject? {


        var req = ProfilePlanAssetSelect(
            ProfilePlanAssetSelect.Params(
                profilePlanId = profilePlanId,
                serviceId = serviceId,
                assetId = assetId
            )
        )

        val response= core.network.request(req)

        var plan:PlanObject? = null

        response.result?.let{
            // The cast throws if the result is not a ProfilePlan; the plan is stored under the
            // current language.
            plan = saveProfilePlan(NCPCore.currentLanguage,it as ProfilePlan,true)
        }
        response.error?.let{
            Logger.log("requestPlanAssetsSelect",it)

        }
       // Stays null when the server returns no result, including the error case, which is only
       // logged.
       return plan

    }


}
