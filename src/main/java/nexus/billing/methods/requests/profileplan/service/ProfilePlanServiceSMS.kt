/*
 * Describes a request to send an SMS through a profile plan service: Params carry the plan and
 * service IDs, the destination and the body, and Response returns an id with a sent, failed or
 * pending State.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfilePlanServiceSMS (
        override var params: Params
        ) : EndpointRequestType<ProfilePlanServiceSMS.Params, ProfilePlanServiceSMS.Response>  {

    /**
     * Lateinit, so reading error or result before either one is assigned throws.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "billing.profile.plan.service.sms"
    /**
     * copy() runs this initializer again, so a copy gets a new id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params(
        var profilePlanID: String,
        var profilePlanServiceID: String,
        var destination : String,
        var body : String
    ) : NetworkObject()

    @Serializable
    class Response(
        var id: String,
        var state: State
    ) : NetworkObject()

    enum class State {
        sent, failed, pending
    }

}
