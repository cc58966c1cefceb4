package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Request for the "call.ping" method, built like the other requests: a new uppercase UUID per
 * instance, and lateinit result and error. Its error codes match the first three used by
 * ModifyTracksRequest.
 */
@Serializable
data class PingRequest(

    override var params: Params

) : EndpointRequestType<PingRequest.Params, PingRequest.Response> {

    /** The method name. */
    override var method: String = "call.ping"

    /** The request UUID. */
    override var id: String = UUID.randomUUID().toString().uppercase()

    /** The currently supported version of Nexus protocol. */
    override var version: Double = 2.0

    /** The response to receive from the endpoint in case for success. */
    override lateinit var result: Response

    /** The response to receive from the endpoint in case for failure. */
    override lateinit var error: EndpointError

    /** The list of errors that may occur. */
    object Error {

        /** Call is not found or the participant call instance is not available anymore. */
        const val callNotAvailable = 200

        /** Internal server error. */
        const val serverInternalError = 201

        /** Returned when call ID or end point ID are illegal. */
        const val unauthorizedAccessToCall = 202
    }

    /** The request parameters. */
    @Serializable
    data class Params(

        /** The unique call identifier. */
        var callID: String,

        /** The endpoint identifier. */
        var endpointID: String

    ) : NetworkObject()

    /**
     * Has no fields, so a successful reply carries no data.
     */
    @Serializable
    class Response : NetworkObject()
}
