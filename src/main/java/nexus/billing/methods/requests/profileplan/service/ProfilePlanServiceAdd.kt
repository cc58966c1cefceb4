/*
 * Describes one call to the billing.profile.plan.service.add endpoint; Params names the plan and a
 * service by serviceID rather than a plan-service ID, and the reply is typed as ProfilePlan.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfilePlanServiceAdd(
    override var params: Params,
) : EndpointRequestType<ProfilePlanServiceAdd.Params, ProfilePlanServiceAdd.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.profile.plan.service.add"
    /**
     * Every construction, copy() included, runs this initializer, so each instance carries a new
     * uppercase UUID string.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable class Params(
        var profilePlanID: String,
        var serviceID: String,
    ) : NetworkObject()

    @Serializable class Response : ProfilePlan()
}
