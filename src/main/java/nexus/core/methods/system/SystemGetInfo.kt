/*
 * Describes the system.get.info request, whose reply holds either a list of systems or one system,
 * each shaped as SystemInfoNotify.Params.
 */
package nexus.core.methods.system

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SystemGetInfo(override var params: Params) : EndpointRequestType<SystemGetInfo.Params, SystemGetInfo.Response> {


    @Serializable
    data class Params(var systemID: String? = null): NetworkObject()

    @Serializable
    data class Response(var systems: Array<SystemInfoNotify.Params>? = null,
                        var system: SystemInfoNotify.Params? = null) : NetworkObject()

    override var method = "system.get.info"
    /**
     * Made fresh per instance, copy() included; as a body property it is left out of the data
     * class's equals and hashCode.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    override lateinit var error: EndpointError
    override lateinit var result: Response


}
