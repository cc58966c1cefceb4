package nexus.billing

import nexus.billing.methods.requests.GetProfile
import nexus.billing.models.PlanObject
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

@Suppress("RemoveExplicitSuperQualifier")
class BillingController(): AnyController() {

    // Reads the stored plans for the language. When none are stored, the plans are fetched
    // over the socket and saved; otherwise the stored plans get their descriptions filled in.
    suspend fun getProfilePlans (language: String): ArrayList<PlanObject> {
        val purchases: ArrayList<PlanObject> = arrayListOf()
        core.database.run {
            purchases.addAll(it.getProfilePlans(language))
        }

        if (purchases.isEmpty()) {
            val loadRequest = GetProfile(GetProfile.Params())
            val loadResponse = core.network.request(
                loadRequest,
                NetworkController.RequestType.SOCKET,
                30
            )

            if (loadResponse.result != null) {
                for (plan in loadResponse.result!!.plans) {
                    val saved = saveProfilePlan (language, plan, false)

                    // Plans that saveProfilePlan returns null for are dropped, so the list can be
                    // shorter than the response.
                    if (saved != null)
                        purchases.add(saved)
                }
            }

            if (loadResponse.error != null)
                // The error is only logged, so the caller gets whatever plans were saved, possibly
                // an empty list. Result and error are checked separately, so both can apply.
                Logger.log("getProfilePlans", loadResponse.error!! as Exception)
        } else {
            // Only stored plans are filled here; fetched plans go through saveProfilePlan instead.
            for (purchase in purchases)
                fillDescriptions (purchase, language)
        }

        return purchases
    }
}
