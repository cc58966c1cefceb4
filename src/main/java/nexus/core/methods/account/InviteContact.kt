/*
 * Models a call to account.invite.contact. It sends optional phone, email and language strings and
 * reads back a response holding only a message.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class InviteContact(
    override var params: Params
) : EndpointRequestType<InviteContact.Params, InviteContact.Response> {
    override var method = "account.invite.contact"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    /**
     * Reading either lateinit field before it is set throws UninitializedPropertyAccessException.
     */
    override lateinit var result: Response
    @Serializable
    data class Params(
        var phone: String? = null,
        var email: String? = null,
        var language: String? = null
    ): NetworkObject()

    @Serializable
    data class Response(
        var message: String?
    ): NetworkObject()
}
