/*
 * Models the "session.get" call: Params declares no fields, and the Response holds an array of
 * Session entries, each with device, platform, address and flags, plus optional createdAt and
 * lastActive numbers.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetSessions(
    override var params: Params
): EndpointRequestType<GetSessions.Params, GetSessions.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "session.get"
    /**
     * Set in the class body, so id is not part of data-class equals or hashCode, and copy() builds
     * a new instance that draws a fresh UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params: NetworkObject()

    @Serializable
    data class Response(
        var sessions: Array<Session>
    ): NetworkObject()

    @Serializable
    class Session(
        var sessionID: String,
        var appVersion: String,
        var platform: String,
        var deviceName: String,
        var ip: String,
        var isSuspended: Boolean,
        var isCurrent: Boolean,
        var createdAt: Double? = null,
        var lastActive: Double? = null
    ): NetworkObject()
}
