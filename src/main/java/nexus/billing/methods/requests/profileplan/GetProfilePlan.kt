/*
 * Describes one request to the billing.profile.plan.get method: the caller fills Params with a
 * plan id, and the reply arrives as either result, a ProfilePlan, or error.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
internal data class GetProfilePlan(override var params: Params): EndpointRequestType<GetProfilePlan.Params, GetProfilePlan.Response> {
    /**
     * Both error and result are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Params(
            var profilePlanId: String
    ): NetworkObject()

    @Serializable
    class Response: ProfilePlan()

    override var method: String = "billing.profile.plan.get"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
