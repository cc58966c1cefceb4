/*
 * Describes the message.bundle request: one channel id plus an array of messages to send, answered
 * by per-message results and a map of errors. Each instance gets its own id, while error and
 * result stay unset until assigned.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicMessage

@Serializable
data class BundleMessageStruct(
    override var params: Params
) : EndpointRequestType<BundleMessageStruct.Params, BundleMessageStruct.Response> {

    /**
     * Both are lateinit, so reading error or result before one has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "message.bundle"

    /**
     * A new random UUID in upper case is made per instance, so two requests built from equal
     * params still carry different ids.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var channelId: String,
        var messages: Array<SendMessage>
    ) : NetworkObject()

    /**
     * Both fields default to null, so either may be absent.
     */
    @Serializable
    data class Response(
        var responses: Array<SendMessageResponse>? = null,
        var errors: Map<String, EndpointError>? = null
    ) : NetworkObject()

    @Serializable
    data class SendMessage(
        var localId: String,
        var replyMessageId: String? = null,
        var type: Int,
        var body: String? = null,
        var entities: Array<PublicMessage.Entity>? = null,
        var media: PublicMessage.MessageMedia? = null
    ) : NetworkObject()

    @Serializable
    data class SendMessageResponse(
        var localId: String,
        var id: String,
        var createdAt: Double
    ) : NetworkObject()
}
