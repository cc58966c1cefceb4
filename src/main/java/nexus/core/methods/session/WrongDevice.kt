/*
 * Describes the "session.wrongdevice" request, whose params carry an account ID, a session ID and
 * an integer push type, and whose response has no fields of its own.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class WrongDevice(override var params: Params) :
    EndpointRequestType<WrongDevice.Params, WrongDevice.Response> {
    override var method = "session.wrongdevice"
    override var id: String
    override var version = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    init {
        // Each instance gets a fresh uppercase random UUID as its id, which stays outside
        // data-class equality.
        id = UUID.randomUUID().toString().uppercase()
    }

    @Serializable
    class Response : NetworkObject()

    @Serializable
    data class Params(
        var accountID: String,
        var sessionID: String,
        var pushType: Int
    ) : NetworkObject()
}
