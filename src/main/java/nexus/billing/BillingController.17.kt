package nexus.billing

import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController : AnyController() {

     // Activates a service of a profile plan and stores the plan returned by the server.
     suspend fun requestPlanServiceActivate(profilePlanId: String, profilePlanServiceId: String) : PlanObject? {
         val params = ProfilePlanServiceActivate.Params(
             profilePlanId,
             profilePlanServiceId
         )
         val req = ProfilePlanServiceActivate(params = params)
         val response = core.network.request<ProfilePlanServiceActivate.Params, ProfilePlanServiceActivate.Response>(req)
         val model = response.result
         if (model != null) {
             // The result is cast to ProfilePlan, so a result of any other type throws
             // ClassCastException here.
             val data = saveProfilePlan(NCPCore.currentLanguage, model as ProfilePlan, true)
             // A response may carry both a result and an error, so the error is still logged.
             response.error?.run { Logger.log("requestPlanServiceActivate", this) }
             return data
         } else {
             response.error?.run { Logger.log("requestPlanServiceActivate", this) }
         }
         // Reached only when the response has no result.
         return null
    }

}
