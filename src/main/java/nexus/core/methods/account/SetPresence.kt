/*
 * Models one "account.set.presence" request, whose Response holds the resulting
 * PublicProfile.Presence. Each instance gets a new uppercase UUID as its id, and error and result
 * stay unassigned until set.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
data class SetPresence(override var params: Params):
    EndpointRequestType<SetPresence.Params, SetPresence.Response> {
    override var method: String = "account.set.presence"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response
    @Serializable
    data class Params(
        var state: String?,
        var status: String?,
        var emoji: String?,
        var activity: String?
    ): NetworkObject()
    @Serializable
    data class Response(
        var presence: PublicProfile.Presence
    ): NetworkObject()
}
