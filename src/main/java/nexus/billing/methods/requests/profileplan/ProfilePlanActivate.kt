/*
 * Builds a billing.profile.plan.activate request carrying a single plan id; the expected reply
 * type reuses ProfilePlan, as the get request does.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
internal data class ProfilePlanActivate(override var params: Params): EndpointRequestType<ProfilePlanActivate.Params, ProfilePlanActivate.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Params(
            var profilePlanID: String
    ): NetworkObject()

    @Serializable
    class Response: ProfilePlan()

    override var method: String = "billing.profile.plan.activate"
    /**
     * A fresh uppercase random UUID is drawn per instance. Because id is declared in the body
     * rather than the constructor, data-class equals and hashCode ignore it, so two requests with
     * equal params compare equal despite different ids.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
