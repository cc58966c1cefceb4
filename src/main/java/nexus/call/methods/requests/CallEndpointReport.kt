package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class CallEndpointReport(override var params: Params): EndpointRequestType<CallEndpointReport.Params, PublicCall> {
    override var method: String = "call.endpointReport"
    /**
     * Each new instance draws a fresh uppercase UUID, so two reports built from equal params still
     * carry different ids.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0
    /**
     * Reading result or error before one has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    /**
     * Codes are listed out of numeric order (203 sits before 201); compare against the constants,
     * not their position.
     */
    object Error {
        /**
         * The provided tokens matches tokens of that of an existing call. However, the call is not currently available to pickup.
         */
        const val callNotAvailable = 200

        /**
         * The current endpoint registered for this user is not calling the server with the correct endpointID. This token is only used in CallKit delegate functions.
         */
        const val incorrectUseOfMethod = 203

        /**
         * An error has occurred on the server. Please retry this request.
         */
        const val serverInternalError = 201

        /**
         * The pickup/hang up token is not associated with the caller requesting the pickup
         */
        const val unauthorizedAccessToCall = 202
    }

    @Serializable
    data class Params(
        /**
         * Provide the identifier of the call for which this report pertains
         */
        var callID: String,

        /**
         * The identifier of the current user's endpoint on which functions are getting reported back regarding the call
         */
        var endpointID: String,

        /**
         * Current state of CallKit call
         */
        var state: String
    ): NetworkObject()
}
