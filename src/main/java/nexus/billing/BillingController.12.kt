package nexus.billing

import nexus.billing.methods.requests.profileplan.ProfilePlanAssets
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController

class BillingController : AnyController() {

    //################################
    // Plan and Profile Plan
    //################################

    // Requests the assets of a profile plan over the socket and pairs each asset
    // with its matching description, if any.
    suspend fun requestPlanAssets(profilePlanId: String): List<Pair<Service, DescriptionObject?>> {

        // Request Profile Plan data
        val params = ProfilePlanAssets.Params(profilePlanId)
        val planAssetsResponse = core.network.request(
            ProfilePlanAssets(params),
            type = NetworkController.RequestType.SOCKET,
            timeOut = 30L
        )
        // A response without a result gives an empty list, and no descriptions are requested.
        val result = planAssetsResponse.result
            ?: return emptyList()

        val assets = result.assets

        // Request descriptions
        val ids = assets
            .map { it.id }
            .toTypedArray()
        // Descriptions come in the current language.
        val lang = NCPCore.currentLanguage
        val descriptions = getDescriptions(null, null, null, ids, lang)

        // Map service by id to possible description
        return assets
            .map { asset ->
                val assetDes = descriptions.firstOrNull { it.serviceId == asset.id }
                Pair(asset, assetDes)
            }
    }

}
