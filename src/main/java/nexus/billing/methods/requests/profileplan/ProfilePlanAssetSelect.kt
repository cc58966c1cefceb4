/*
 * Forms a billing.profile.plan.asset.select request that names a plan, a service and an asset, all
 * as strings, and expects a ProfilePlan as its result.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
internal data class ProfilePlanAssetSelect(override var params: Params): EndpointRequestType<ProfilePlanAssetSelect.Params, ProfilePlanAssetSelect.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * All three ids are required constructor arguments with no defaults, so each must be supplied
     * when the request is built.
     */
    @Serializable
    class Params(
            var profilePlanID: String,
            var serviceID: String,
            var assetID: String
    ): NetworkObject()

    @Serializable
    class Response: ProfilePlan()

    override var method: String = "billing.profile.plan.asset.select"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
