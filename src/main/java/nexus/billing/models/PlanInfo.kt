/*
 * Holds a plan's catalogue data (its provider, category, required verifications, type and
 * services) plus a list of description records that are set after parsing rather than read from
 * the API fields. Each lookup member returns the first description whose plan, provider, category
 * or service id matches, or null, so they give results only once descriptions has been filled.
 * planPrice derives a price from the services alone.
 */
package nexus.billing.models

import nexus.billing.methods.common.Provider
import nexus.billing.methods.common.Verification
import nexus.billing.methods.plan.Category
import nexus.billing.methods.plan.Plan
import nexus.billing.methods.service.Service

class PlanInfo(
    var planID: String,
    var name: String,
    var provider: Provider,
    var category: Category,
    var verificationRequired: Array<Verification> = emptyArray(),
    var type:Plan.Types,
    var services: Array<Service>
) {
    //overhead and non API parsed fields

    @Transient
    var descriptions: ArrayList<DescriptionObject> = ArrayList()

    val description: DescriptionObject? get() {
        return descriptions.firstOrNull { it.planId == planID }
    }

    fun getProviderDesc(): DescriptionObject? {
        return descriptions.firstOrNull { it.providerId == provider.id }
    }

    fun getCategoryDesc(): DescriptionObject? {
        return descriptions.firstOrNull { it.planCategoryId == category.id }
    }

    fun serviceDesc(serviceId: String): DescriptionObject? {
        return descriptions.firstOrNull { it.serviceId == serviceId }
    }

    /**
     * Mandatory services add their price directly, selective ones count only the cheapest per type
     * and category key, and other activations or prices of zero or less add nothing. Example:
     * mandatory 1000 plus selective 500 and 300 under one key gives 1000 + 300 = 1300.
     */
    val planPrice: Int get() {
        var fullPrice = 0
        var dict = java.util.HashMap<String, Int>()
        services.forEach { service ->
            var price = (service.recurringAmount ?: service.purchaseAmount) ?: 0
            if (price > 0) {
                when (service.activation) {
                    Service.Activation.mandatory -> {
                        fullPrice += price
                    }
                    Service.Activation.selective -> {
                        // keep only the cheapest selective service per type and category
                        val key = "${service.type.name}_${service.category.name}"
                        if (dict.get(key) == null || (dict.get(key)!! > price)) {
                            dict.put(key, price)
                        }

                    }
                    else -> {}
                }
            }
        }
        dict.values.forEach {
            fullPrice += it
        }
        return fullPrice
    }
}
