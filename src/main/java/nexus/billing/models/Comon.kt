/*
 * Adds PlanObject shortcuts that pass description lookups to planInfo; planDesc returns the first
 * description whose planId matches, else null.
 */
package nexus.billing.models

fun PlanObject.serviceDesc(serviceId: String) = planInfo.serviceDesc(serviceId)

val PlanObject.planDesc
    get () = planInfo.descriptions.firstOrNull{ it.planId == plan.planID }
/**
 * Distinct JvmNames stop this, the extension below and the planDesc getter from clashing as
 * getPlanDesc(PlanObject).
 */
@JvmName("planDescOf") fun getPlanDesc(plan: PlanObject) = plan.planDesc
@JvmName("planDescOfPlan") fun PlanObject.getPlanDesc() = planDesc
val PlanObject.providerDesc: DescriptionObject?
    get () = planInfo.getProviderDesc()
val PlanObject.categoryDesc: DescriptionObject?
    get () = planInfo.getCategoryDesc()
@JvmName("serviceDescOf") fun serviceDesc(plan: PlanObject, serviceId: String) = plan.serviceDesc(serviceId)
