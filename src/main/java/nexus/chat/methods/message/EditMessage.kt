/*
 * Models one call to the "message.edit" endpoint: Params name the channel and message to change,
 * and the request adds its own method name, version and id. Result and error are lateinit, so
 * reading either before it is assigned throws.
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
data class EditMessage(
    override var params: Params
) : EndpointRequestType<EditMessage.Params, EditMessage.Response> {
    override var method = "message.edit"
    /**
     * Declared in the body rather than the constructor, this id is left out of equals, and copy()
     * generates a new random one.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(
        var channelId: String,
        var id: String,
        var text: String? = null,
        var entities: Array<PublicMessage.Entity>? = null,
        var state: Int? = null,
        var media: PublicMessage.MessageMedia? = null
    ) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
