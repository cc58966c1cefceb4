/*
 * Defines the system.ping request; its params and response carry no fields, so only the method
 * name and id tell it apart.
 */
package nexus.core.methods.system

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SystemPing(override var params: Params) : EndpointRequestType<SystemPing.Params, SystemPing.Response> {
    @Serializable
    class Params: NetworkObject()

    @Serializable
    class Response: NetworkObject()

    override var method = "system.ping"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * Reading error or result before one is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

}
