/*
 * Pairs Params, which carry a call id and an endpoint id, with a Response holding a participant
 * state and the call's participant array, under method name "call.received" and version 2.0. Error
 * lists the numeric failure codes 200 to 202.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class InviteReceivedRequest(override var params: InviteReceivedRequest.Params): EndpointRequestType<InviteReceivedRequest.Params, InviteReceivedRequest.Response>{

    override var method = "call.received"

    /**
     * Each new instance gets its own random uppercase UUID, and a copy() gets a fresh one too
     * because copy runs the constructor again.
     */
    override var id = UUID.randomUUID().toString().uppercase()

    override var version: Double = 2.0

    /**
     * Stays unset until assigned, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError

    override lateinit var result: InviteReceivedRequest.Response

    object Error {
        const val callNotAvailable = 200
        const val serverInternalError = 201
        const val unauthorizedAccessToCall = 202
    }

    @Serializable
    data class Params(
        /**
         * Call id
         */
        var callID: String,
        /**
         * Endpoint ID
         */
        var endpointID: String
    ): NetworkObject()

    @Serializable
    class Response(
        /**
         * User state
         */
        var state: PublicCall.ParticipantState,
        /**
         * Array of participants on this call
         */
        var participants: Array<PublicCall.CallParticipant>
    ): NetworkObject()
}
