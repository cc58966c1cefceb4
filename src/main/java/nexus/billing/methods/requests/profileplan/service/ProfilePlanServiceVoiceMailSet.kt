/*
 * Describes a request that sets the voicemail of a profile plan service, chosen by plan and
 * service IDs plus a voicemail id; Response adds nothing to the ProfileService it extends.
 */
package nexus.billing.methods.requests.profileplan.service

import java.util.UUID

import nexus.billing.methods.profile.ProfileService
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
 data class ProfilePlanServiceVoiceMailSet (
    override var params: Params
) : EndpointRequestType<ProfilePlanServiceVoiceMailSet.Params, ProfilePlanServiceVoiceMailSet.Response>  {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "billing.profile.plan.service.voicemail.set"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Params.id names the voicemail and is separate from the request's own generated id above.
     */
    @Serializable
    class Params(
        var profilePlanID: String,
        var profilePlanServiceID: String,
        var id : String
    ) : NetworkObject()

    @Serializable
    class Response() : ProfileService()

}
