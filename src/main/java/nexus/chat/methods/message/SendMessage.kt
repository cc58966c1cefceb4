/*
 * Describes the request that posts a new message to a channel. Params carries the channel id, the
 * type and an optional body, media, reply target and entities. The typed Response carries the
 * server's message id, its creation time and an optional local id.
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
data class SendMessage(override var params: Params) : EndpointRequestType<SendMessage.Params, SendMessage
.Response> {
  override var method: String = "message.new"
  // Each request gets a fresh random UUID in upper case; Locale.ROOT keeps the upper-casing the
  // same whatever the device language.
  override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
  override var version: Double = 1.0

  override lateinit var error: EndpointError
  override lateinit var result: SendMessage.Response


  @Serializable
  data class Params(
    var channelId: String,
    var type: Int,
    var body: String? = null,
    var media: PublicMessage.MessageMedia? = null,
    var replyMessageId: String? = null,
    var entities: Array<PublicMessage.Entity>? = null
  ) : NetworkObject()

  @Serializable
  data class Response(var localId: String? = null, var id: String, var createdAt: Double)
    : NetworkObject()
}
