/*
 * Describes one call to the billing.profile.plan.service.remove endpoint, carrying a plan ID and a
 * plan-service ID, with the reply typed as ProfilePlan.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfilePlanServiceRemove(
    override var params: Params,
) : EndpointRequestType<ProfilePlanServiceRemove.Params, ProfilePlanServiceRemove.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.profile.plan.service.remove"
    /**
     * toString() yields 36 characters of lowercase hex and hyphens; uppercase() changes only the
     * letters a to f into A to F.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable class Params(
        var profilePlanID: String,
        var profilePlanServiceID: String,
    ) : NetworkObject()

    @Serializable class Response : ProfilePlan()
}
