/*
 * Models the "session.logout" call, where both Params and Response are NetworkObject subclasses
 * that declare no fields.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class LogOut(
    override var params: Params
): EndpointRequestType<LogOut.Params, LogOut.Response> {
    /**
     * Both lateinit fields throw if read before they are assigned, so a caller must know which one
     * the reply filled in.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "session.logout"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params: NetworkObject()

    @Serializable
    class Response: NetworkObject()
}
