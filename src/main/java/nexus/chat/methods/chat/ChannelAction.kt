/*
 * Builds a channel.action request carrying a channel id and an action string; its Response has no
 * fields. Reading error or result before they are assigned throws, because both are lateinit.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ChannelAction(
    override var params: Params
) : EndpointRequestType<ChannelAction.Params, ChannelAction.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "channel.action"
    /**
     * A new uppercased random UUID for each instance, including each copy() result.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var id: String,
        var action: String
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
