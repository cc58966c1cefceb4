/*
 * Forms a billing.profile.plan.assets request for one plan id. Unlike the neighbouring requests,
 * its reply wraps an array of Service objects rather than a ProfilePlan.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.service.Service
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
internal data class ProfilePlanAssets(override var params: Params): EndpointRequestType<ProfilePlanAssets.Params, ProfilePlanAssets.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Params(
            var profilePlanID: String
    ): NetworkObject()

    @Serializable
    class Response(
            var assets: Array<Service>
    ): NetworkObject()

    override var method: String = "billing.profile.plan.assets"
    override var id: String = UUID.randomUUID().toString().uppercase()
    /**
     * The version is fixed at 1.0 for this endpoint. Like method, it is a var, so a caller can
     * change it before the request is sent.
     */
    override var version: Double = 1.0
}
