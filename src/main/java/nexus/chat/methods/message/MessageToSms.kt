/*
 * Builds a message.to.sms request that ties a message and channel to an SMS id with origin and
 * destination. Parts is optional and defaults to null, and each instance sets its own method,
 * version and request id.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class MessageToSms(
    override var params: Params
) : EndpointRequestType<MessageToSms.Params, MessageToSms.Response> {
    override var method: String = "message.to.sms"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    data class Params(
        var messageId: String,
        var channelId: String,
        var smsId: String,
        var origin: String,
        var destination: String,
        var parts: Int? = null
    ): NetworkObject()

    @Serializable
    class Response: NetworkObject()
}
