/*
 * Describes one call to the billing.profile.plan.service.forwarding endpoint, sending a plan ID, a
 * plan-service ID and a forwarding flag; its reply is typed as ProfileService, not ProfilePlan.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.billing.methods.profile.ProfileService
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * As a data class, equals, hashCode and copy use only params, so id, method, version, error and
 * result play no part in equality.
 */
@Serializable
data class ProfilePlanServiceForwarding(
    override var params: Params,
) : EndpointRequestType<ProfilePlanServiceForwarding.Params, ProfilePlanServiceForwarding.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.profile.plan.service.forwarding"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable class Params(
        var profilePlanID: String,
        var profilePlanServiceID: String,
        var forwarding: Boolean,
    ) : NetworkObject()

    @Serializable class Response : ProfileService()
}
