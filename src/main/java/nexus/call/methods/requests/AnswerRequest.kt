/*
 * Describes the "call.answer" request at version 2.0, which sends endpoint and call IDs and
 * expects a PublicCall result or an EndpointError.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class AnswerRequest(override var params: Params) :
    EndpointRequestType<AnswerRequest.Params, PublicCall> {
    override var method: String = "call.answer"
    /**
     * Each instance gets a fresh upper-case random UUID, but the data class equals ignores it, so
     * requests with equal params compare equal.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0
    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    /**
     * Codes 200 to 202 repeat the values in ByeRequest.Error.
     */
    object Error {
        const val callNotAvailable = 200
        const val serverInternalError = 201
        const val unauthorizedAccessToCall = 202
        const val callAlreadyEnded = 205
        const val callAlreadyConnected = 206
    }

    @Serializable
    data class Params(
        var endpointID: String,
        var callID: String
    ) : NetworkObject()
}
