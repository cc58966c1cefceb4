package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

/**
 * Request for the "call.modify.tracks" method; on success the endpoint replies with the updated
 * PublicCall. Each instance gets a new uppercase random UUID as its id. Only one of result or
 * error is set, and reading the unset lateinit one throws.
 */
@Serializable
data class ModifyTracksRequest(

    override var params: Params

) : EndpointRequestType<ModifyTracksRequest.Params, PublicCall> {

    /** The method name. */
    override var method: String = "call.modify.tracks"

    /** The request UUID. */
    override var id: String = UUID.randomUUID().toString().uppercase()

    /** The currently supported version of Nexus protocol. */
    override var version: Double = 2.0

    /** The response to receive from the endpoint in case for success. */
    override lateinit var result: PublicCall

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

        /** Returned if a method was incorrectly used. */
        const val incorrectUseOfMethod = 203

        /** Returned if server based permission check has failed. */
        const val permissionError = 204
    }

    /**
     * Both track arrays are nullable. As data class fields, arrays make equals and hashCode
     * compare by reference, not by element content.
     */
    @Serializable
    data class Params(

        /** The unique call identifier. */
        var callID: String,

        /** The endpoint identifier. */
        var endpointID: String,

        /** The list of active video tracks of the call. */
        var activeVideoTracks: Array<PublicCall.VideoTrack>?,

        /** The list of moved to inactive audio tracks of the call. */
        var inactiveAudioTracks: Array<PublicCall.AudioTrack>?

    ) : NetworkObject()
}
