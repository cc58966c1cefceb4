/*
 * Describes a versioned request for "message.reaction.get" that carries Params. Its error and
 * result stay unset until something assigns them. A filled result holds Reaction records and an
 * optional map from string keys to integer counts.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetMessageReactions(
    override var params: Params
) : EndpointRequestType<GetMessageReactions.Params, GetMessageReactions.Response> {
    override var method: String = "message.reaction.get"
    /**
     * A new random uppercase UUID is made per instance. Equality ignores it because it sits
     * outside the primary constructor, so requests with equal params compare equal.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    @Serializable
    class Reaction (
        var messageId: String,
        var accountID: String,
        var reaction: String ,
        var createdAt: Double
    )

    @Serializable
    data class Params(
        var id: String,
        var channelId: String,
        var limit: Int? = null,
        var minCreatedAt: Double? = null,
        var reaction: String? = null,
        var byAccountId: Boolean? = null,
    ) : NetworkObject()

    @Serializable
    data class Response(
        var reactions: Array<Reaction>,
        var counts: Map<String, Int>? = null
    ): NetworkObject()
}
