/*
 * Defines the "call.modify" request at version 2.0. It sends a call id, an endpoint id and a
 * required array of tracks, and its result is a whole PublicCall. Error lists the failure codes
 * 200 to 204.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class ModifyRequest(override var params: ModifyRequest.Params): EndpointRequestType<ModifyRequest.Params, PublicCall> {

    override var method = "call.modify"

    /**
     * Set per instance, so each request, including one made by copy(), carries a fresh uppercase
     * UUID.
     */
    override var id = UUID.randomUUID().toString().uppercase()

    override var version: Double = 2.0

    override lateinit var error: EndpointError

    override lateinit var result: PublicCall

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
         * New array of tracks
         */
        var tracks: Array<PublicCall.Track>
    ): NetworkObject()

    /**
     * Lists six kinds of change as paired opposites: hold/unhold, pauseVideo/resumeVideo and
     * mute/unMute.
     */
    enum class ModifyActions {
        hold,
        unhold,
        pauseVideo,
        resumeVideo,
        mute,
        unMute,
    }
}
