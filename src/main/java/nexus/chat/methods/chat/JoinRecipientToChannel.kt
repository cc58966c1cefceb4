/*
 * Joins a recipient to a channel. Params carries only the id, and Response has no fields, so a
 * result brings back no data.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class JoinRecipientToChannel(
    override var params: Params
) : EndpointRequestType<JoinRecipientToChannel.Params, JoinRecipientToChannel.Response> {
    override var method: String = "channel.join"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(var id: String) : NetworkObject()

    @Serializable
    class Response() : NetworkObject()
}
