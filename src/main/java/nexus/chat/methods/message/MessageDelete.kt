/*
 * Builds a message.delete request that carries a channel, an array of message ids and a
 * deleteForAll flag, with a fixed method name and version 1.0. Error and result stay uninitialized
 * until assigned.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class MessageDelete(
    override var params: Params
) : EndpointRequestType<MessageDelete.Params, MessageDelete.Response> {
    override var method: String = "message.delete"
    /**
     * Drawn fresh for each instance, copy() included. Equals and hashCode ignore it because only
     * params is in the constructor.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    data class Params(
        var channelId: String,
        var ids: Array<String>,
        var deleteForAll: Boolean
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
