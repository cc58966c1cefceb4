package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan
import nexus.billing.models.PlanInfo
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController: AnyController() {
	/**
	 * Returns null when the response has no result; any error is only logged, never thrown.
	 */
	suspend fun requestGetPlanWithInfo(planId: String): PlanInfo? {
		var planInfo: PlanInfo? = null
		val response = core.network.request(
			GetPlan(GetPlan.Params(planId)),
			type = NetworkController.RequestType.SOCKET,
			timeOut = 30
		)
		response.result?.let {
			planInfo = PlanInfo(
				id =  it.id,
				name =  it.name,
				provider =  it.provider,
				category =  it.category,
				verificationRequired =  it.verificationRequired,
				type =  it.type,
				services =  it.services
			)
			planInfo?.apply {
				// Descriptions are requested in the current language, keyed by the returned plan's
				// id, category, provider and services.
				this.descriptions = getDescriptions(
					planId = it.id,
					categoryId = it.category.id,
					providerIds = arrayOf(it.provider.id),
					serviceIds = it.services.map {
						it.id
					}.toTypedArray(),
					language = NCPCore.currentLanguage
				)
			}
		}
		response.error?.let {
			Logger.log("requestGetPlan", it)
		}
		return planInfo
	}
}
