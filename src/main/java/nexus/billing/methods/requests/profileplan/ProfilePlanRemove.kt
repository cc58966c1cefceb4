/*
 * Forms a billing.profile.plan.remove request for one plan id, whose Response declares no fields
 * of its own.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
internal data class ProfilePlanRemove(override var params: Params): EndpointRequestType<ProfilePlanRemove.Params, ProfilePlanRemove.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Params(
            var profilePlanID: String
    ): NetworkObject()

    /**
     * Declares no properties, so a reply decoded into it keeps nothing beyond what NetworkObject
     * itself holds.
     */
    @Serializable
    class Response(): NetworkObject()

    override var method: String = "billing.profile.plan.remove"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
