/*
 * Builds a message.reaction request that carries an id, a channel, a reaction and an action, all
 * as plain strings. Its Response declares no fields.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ReactionMessage(
    override var params: Params
) : EndpointRequestType<ReactionMessage.Params, ReactionMessage.Response> {
    override var method: String = "message.reaction"
    /**
     * This differs from Params.id despite the shared name: it is the request's own uppercase UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    data class Params(
        var id: String,
        var channelId: String,
        var reaction: String,
        var action: String
    ) : NetworkObject()

    @Serializable
    class Response(
    ) : NetworkObject()
}
