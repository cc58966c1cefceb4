/*
 * Describes one paged channel-list request. The instance carries its Params, a fixed method
 * string, a fresh uppercase UUID id and version 1.0, while result and error stay unset until
 * assigned. fromId is nullable, so a request may omit it.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
data class GetAllChannelsPaged(
    override var params: Params
) : EndpointRequestType<GetAllChannelsPaged.Params, GetAllChannelsPaged.Response> {
    override var method: String = "channel.get.all.paged"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Being lateinit, reading result or error before assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    class Params(
        var fromId: String?,
        var count: Int
    ) : NetworkObject()

    @Serializable
    data class Response(
        var channels: Array<PublicChannel>
    ) : NetworkObject()
}
