/*
 * Describes the message.clear request, which names only a channel id and expects an empty
 * Response. Each instance gets a new upper-case random UUID as its id, and error and result throw
 * if read before being set.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ClearMessages(
    override var params: Params
) : EndpointRequestType<ClearMessages.Params, ClearMessages.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "message.clear"

    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var channelId: String
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
