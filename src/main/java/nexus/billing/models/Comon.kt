package nexus.billing.models

fun PlanObject.serviceDesc(serviceId: String) = planInfo.serviceDesc(serviceId)

val PlanObject.planDesc
    /**
     * Null when no description matches the plan's ID; the first match wins among duplicates.
     */
    get () = planInfo.descriptions.firstOrNull{ it.planId == plan.planID }
val PlanObject.providerDesc
    get () = planInfo.providerDesc
val PlanObject.categoryDesc: DescriptionObject
    get () = categoryDesc
