/*
 * Builds the call.candidateUpdate request, which reports the ICE candidates one endpoint of a call
 * has gained and lost. Params carries that payload, and each instance gets its own uppercase UUID
 * id. Only one of error or result is meant to be filled once a reply arrives.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

/**
 * Update request struct for the ICE candidates of a call
 */
@Serializable
data class CandidateUpdateRequest(
    override var params: Params
) : EndpointRequestType<CandidateUpdateRequest.Params, CandidateUpdateRequest.Response> {
    override var method = "call.candidateUpdate"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 2.0
    /**
     * Both lateinit fields throw UninitializedPropertyAccessException if read before being
     * assigned, so check which one the reply set first.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Data-class equality compares these Array fields by reference, so two Params with identical
     * candidates are unequal.
     */
    @Serializable
    data class Params(
        var callID: String, var endpointID: String,
        var didGenerateCandidate: Array<PublicCall.IceCandidate>,
        var didRemoveCandidate: Array<PublicCall.IceCandidate>
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()

    /**
     * Codes the server may return for this method.
     */
    object Error {
        const val serverInternalError = 201
        const val callNotAvailable = 200
        const val unauthorizedAccessToCall = 202
        const val candidateUpdateNotSupported = 207
    }
}
