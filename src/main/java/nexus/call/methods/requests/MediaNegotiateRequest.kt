/*
 * Defines the "call.media.negotiate" request at version 2.0. Params carry an SDP offer for a call
 * and endpoint, with optional new track descriptions. Response may return an SDP answer and edited
 * tracks. Error holds the failure codes 200 to 204.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class MediaNegotiateRequest(override var params: MediaNegotiateRequest.Params): EndpointRequestType<MediaNegotiateRequest.Params, MediaNegotiateRequest.Response> {

    override var method = "call.media.negotiate"

    override var id = UUID.randomUUID().toString().uppercase()

    override var version: Double = 2.0

    override lateinit var error: EndpointError

    /**
     * Like error, this lateinit field must be assigned before it is read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: MediaNegotiateRequest.Response

    object Error {
        const val callNotAvailable = 200
        const val serverInternalError = 201
        const val unauthorizedAccessToCall = 202
        const val incorrectUseOfMethod = 203
        const val permissionError = 204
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
        var endpointID: String,
        /**
         * SDP Offer
         */
        var sdp: PublicCall.SDP,
        /**
         * New tracks description
         */
        var tracks: Array<PublicCall.Track>? = null
    ): NetworkObject()

    /**
     * Both fields default to null, so a response may carry only an answer, only tracks, or
     * neither.
     */
    @Serializable
    data class Response(
        /**
         * SDP answer
         */
        var sdp: PublicCall.SDP? = null,
        /**
         * Edit tracks after operation
         */
        var tracks: Array<PublicCall.Track>? = null
    ): NetworkObject()

}
