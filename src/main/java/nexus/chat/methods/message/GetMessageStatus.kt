/*
 * Describes a versioned request for "message.get.status" that carries a channel id and a message
 * id. Its result, once assigned, lists AccountSeenStatus entries, each pairing an account with an
 * integer status.
 */
package nexus.chat.methods.message

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetMessageStatus(
    override var params: Params
) : EndpointRequestType<GetMessageStatus.Params, GetMessageStatus.Response> {
    override var method: String = "message.get.status"
    /**
     * Data-class equality and hashing ignore this id because it sits outside the primary
     * constructor.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    data class AccountSeenStatus (
        var accountID: String,
        var status: Int
    )

    @Serializable
    data class Params(
        var channelId: String,
        var id: String
    ): NetworkObject()

    @Serializable
    data class Response(
        var accountIds: Array<AccountSeenStatus>
    ): NetworkObject()
}
