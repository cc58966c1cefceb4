/*
 * Describes the "call.bye" request at version 2.0, with the same id, result and error layout as
 * AnswerRequest but an optional reason.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.call.methods.notifications.ByeNotify
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class ByeRequest(override var params: Params) :
    EndpointRequestType<ByeRequest.Params, PublicCall> {
    override var method: String = "call.bye"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0
    /**
     * The constructor sets neither result nor error, and reading either one before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    object Error {
        const val callNotAvailable = 200
        const val serverInternalError = 201
        const val unauthorizedAccessToCall = 202
    }

    /**
     * The reason defaults to null, so a bye can be sent without stating why.
     */
    @Serializable
    data class Params(
        var callID: String,
        var endpointID: String,
        var reason: ByeNotify.DisconnectReason? = null,
    ) : NetworkObject()
}
