/*
 * Requests the recipients of one channel. Params gives the channel id and an offset, and Response
 * returns an array of PublicChannel.Recipients plus a separate countAll.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
data class GetRecipientsOfChannel(
    override var params: Params
) : EndpointRequestType<GetRecipientsOfChannel.Params, GetRecipientsOfChannel.Response> {
    override var method: String = "channel.get.recipients"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(var id: String,var offset: Int) : NetworkObject()

    @Serializable
    data class Response(var recipients: Array<PublicChannel.Recipients>, var countAll: Int) : NetworkObject()
}
