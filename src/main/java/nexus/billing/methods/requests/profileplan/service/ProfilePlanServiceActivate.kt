/*
 * Describes one call to the billing.profile.plan.service.activate endpoint, pairing a plan ID and
 * a plan-service ID in Params with a reply typed as ProfilePlan; method, id and version are fixed
 * when the object is built.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfilePlanServiceActivate(
    override var params: Params,
) : EndpointRequestType<ProfilePlanServiceActivate.Params, ProfilePlanServiceActivate.Response> {
    /**
     * Stays unset until assigned; reading error or result before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.profile.plan.service.activate"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    @Serializable class Params(
        var profilePlanID: String,
        var profilePlanServiceID: String,
    ) : NetworkObject()

    @Serializable class Response : ProfilePlan()
}
