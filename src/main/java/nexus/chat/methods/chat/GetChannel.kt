/*
 * Looks up channels by id. Params takes an array of channel ids and Response returns an array of
 * PublicChannel, inside the same request fields as the paged list.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
data class GetChannel(
    override var params: Params
) : EndpointRequestType<GetChannel.Params, GetChannel.Response> {
    override var method: String = "channel.get"
    /**
     * Each new instance draws a random UUID, whose 36-character string is converted to upper case.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(
        var channelIds: Array<String>
    ) : NetworkObject()

    @Serializable
    data class Response(
        var channels: Array<PublicChannel>
    ) : NetworkObject()
}
