package nexus.billing

import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.billing.models.PlanInfo
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController: AnyController() {

    // Asks the network for every plan, collects each plan's services and
    // descriptions, and returns the resulting list of PlanInfo.
    suspend fun requestAllPlans(language: String) : ArrayList<PlanInfo>{

        val planInfoList = arrayListOf<PlanInfo>()
        val response = core.network.request(GetAllPlans(GetAllPlans.Params()))

        // A null result or plan list leaves the list empty; getDescriptions runs once per plan.
        response.result?.plans?.forEach {
            plan ->
            val serviceIds = plan.services.map { it.id }.toTypedArray()
            val planInfo = PlanInfo(plan.id, plan.name, plan.provider, plan.category,
                plan.verificationRequired, plan.type, plan.services)
            planInfo.descriptions = getDescriptions(plan.id, plan.category.id, arrayOf(plan.provider.id), serviceIds, language)
            planInfoList.add(planInfo)
        }
        // Errors are only logged, never thrown, so an empty list can mean failure or no plans.
        response.error?.let {
            Logger.log(it)
        }
        return planInfoList
    }
}
