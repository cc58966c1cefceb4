/*
 * Request sent as method channel.get.call with a channelId, answered by a Response holding a
 * PublicChannel.ActiveCall. Each instance gets a fresh uppercased UUID id; error and result are
 * lateinit and throw if read before being set.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
data class ChannelGetActiveCall(
    override var params: Params
) : EndpointRequestType<ChannelGetActiveCall.Params, ChannelGetActiveCall.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "channel.get.call"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params(var channelId: String) : NetworkObject()

    /**
     * activeCall is nullable, so callers must handle a Response with no ActiveCall.
     */
    @Serializable
    data class Response(var activeCall: PublicChannel.ActiveCall?) : NetworkObject()
}
