/*
 * Builds a "channel.update.permission" request carrying an account id and an array of nullable
 * integer permission codes, with an empty Response.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class UpdateParticipantPermissions(override var params: Params):
    EndpointRequestType<UpdateParticipantPermissions.Params, UpdateParticipantPermissions.Response> {

    @Serializable
    data class Params(var accountID: String, var permissions: Array<Int?>): NetworkObject()

    @Serializable
    class Response: NetworkObject()

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "channel.update.permission"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
