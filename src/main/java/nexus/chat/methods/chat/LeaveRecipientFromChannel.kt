/*
 * Describes one "channel.leave" request: Params carries a single id, the reply is a Response with
 * no fields, and error and result stay unset until something assigns them.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class LeaveRecipientFromChannel(override var params: Params):
    EndpointRequestType<LeaveRecipientFromChannel.Params, LeaveRecipientFromChannel.Response> {

    @Serializable
    data class Params(var id: String): NetworkObject()

    @Serializable
    class Response: NetworkObject()

    /**
     * Both are lateinit, so reading error or result before assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "channel.leave"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
