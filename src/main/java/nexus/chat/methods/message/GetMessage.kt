/*
 * Models one call to the "message.get" endpoint, built from Params naming a channel, message ids,
 * an order and an optional limit; Response holds the returned PublicMessage array. Result and
 * error are lateinit and throw if read before assignment.
 */
package nexus.chat.methods.message

import java.util.Locale
import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicMessage

@Serializable
data class GetMessage(
    override var params: Params
) : EndpointRequestType<GetMessage.Params, GetMessage.Response> {
    override var method = "message.get"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    /**
     * Only limit has a default (null); channelId, the id array and order must always be supplied.
     */
    @Serializable
    data class Params(
        var channelId: String,
        var id: Array<String>,
        var order: String,
        var limit: Int? = null
    ) : NetworkObject()

    @Serializable
    data class Response(
        var messages: Array<PublicMessage>
    ) : NetworkObject()

    enum class GetMessageQueryType {
        after,
        before,
        specific
    }
}
