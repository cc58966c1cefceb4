package nexus.billing

import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController: AnyController() {

    suspend fun requestGetProfilePlan(profilePlanId: String): PlanObject? {
        val profilePlan = core.network.request<GetProfilePlan.Response>(
            GetProfilePlan(GetProfilePlan.Params(profilePlanId)),
            NetworkController.RequestType.SOCKET,
            30
        )

        var planObject: PlanObject? = null

        profilePlan.result?.run {
            try {
                // Any exception from the cast or the save is caught, so the caller gets null
                // instead of an exception.
                planObject = saveProfilePlan(NCPCore.currentLanguage, this as ProfilePlan, false)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        // Result and error are checked independently, and an error is only logged, never thrown.
        profilePlan.error?.run {
            Logger.log("requestGetProfilePlan", this)
        }

        // Null when the response had no result or saving it failed.
        return planObject
    }

    suspend fun getProfilePlan(profilePlanId: String): PlanObject? {

        var plan: PlanObject? = null
        core.database.run { plan = getPlanObject(profilePlanId) }

        val planObject = plan

        // Falls back to the server when the plan is not stored locally
        return planObject?.also {
            // Only a locally stored plan gets its descriptions filled here, in the current
            // language.
            fillDescriptions(it, NCPCore.currentLanguage)
        } ?: requestGetProfilePlan(profilePlanId)
    }

    private suspend fun fillDescriptions(planObject: PlanObject, language: String, publicServiceDesc: Boolean = false) {

        // Removed services and services without an ID add no descriptions.
        val serviceIDs = planObject.plan.services
            .mapNotNull { if(it.state != ProfileService.State.removed) it.serviceID else null }
            .toMutableList()

        if(publicServiceDesc) {
            // Public service IDs are appended without removing duplicates.
            serviceIDs.addAll(planObject.planInfo.services.map { it.id })
        }

        planObject.planInfo.descriptions = getDescriptions(
            planObject.planInfo.planID,
            planObject.planInfo.category.id,
            arrayOf(planObject.planInfo.provider.id),
            serviceIDs.toTypedArray(),
            language
        )
    }
}
