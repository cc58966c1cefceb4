/*
 * Models the "session.remove" call: Params names one session by its sessionID string, and the
 * Response declares no fields.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class RemoveSessions(
    override var params: Params
): EndpointRequestType<RemoveSessions.Params, RemoveSessions.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    /**
     * method and version are plain vars with defaults, so a caller can overwrite them after
     * construction; id defaults to an uppercase random UUID.
     */
    override var method: String = "session.remove"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var sessionID: String
    ): NetworkObject()

    @Serializable
    class Response: NetworkObject()
}
