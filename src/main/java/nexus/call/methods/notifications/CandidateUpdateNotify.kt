package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
/**
 * Information about the ICE candidates connected to the call.
 */
class CandidateUpdateNotify : EndpointNotificationType<CandidateUpdateNotify.Params> {
    override var id: String? = null
    /**
     * Reading params before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "call.notify.candidateUpdate"

    /**
     * Kotlin arrays compare by identity with ==, so compare the two candidate lists with
     * contentEquals.
     */
    @Serializable
    class Params(
        // The id of the call that was connected to this endpoint
        var callID:String,

        var endpointID:String,

        // A list of all the candidates added for this call
        var didGenerateCandidate:Array<PublicCall.IceCandidate>,

        // A list of all candidates removed for this call
        var didRemoveCandidate:Array<PublicCall.IceCandidate>
    ):NetworkObject()
}
