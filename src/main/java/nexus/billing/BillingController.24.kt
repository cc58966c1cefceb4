package nexus.billing

import nexus.billing.methods.common.Provider
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.billing.models.DescriptionObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController

class BillingController : AnyController() {

    // Get providers for user's plan
    suspend fun requestProfilePlanProviders(): List<Pair<Provider, DescriptionObject>> {
        val request = GetProfilePlanProviders(GetProfilePlanProviders.Params())
        val response = core.network.request(request, NetworkController.RequestType.SOCKET)
        // A missing result becomes an empty array, so an empty list is returned instead of
        // failing.
        val providers = response.result?.providers ?: arrayOf()
        val providerIds = providers.map { it.id }.toTypedArray()
        val language = NCPCore.currentLanguage
        val descriptions =
            getDescriptions(
                planId = null,
                categoryId = null,
                providerIds = providerIds,
                serviceIds = null,
                language = language
            )
        val result = ArrayList<Pair<Provider, DescriptionObject>>()
        // Output keeps the server's provider order.
        for (provider in providers) {
            // Providers without a matching description are left out; if several descriptions share
            // a provider id, only the first is used.
            val description = descriptions.firstOrNull { it.providerId == provider.id }
            if (description != null) {
                result.add(Pair(provider, description))
            }
        }
        return result
    }
}
