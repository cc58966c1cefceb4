/*
 * Describes a request for endpoint view permissions that sends no parameters; a reply fills result
 * with the list of views or fills error instead.
 */
package nexus.core.methods.access

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetRoleViewPermissions(
    override var params: Params,
) : EndpointRequestType<GetRoleViewPermissions.Params, GetRoleViewPermissions.Response> {
    override var method: String = "access.endpoint.view.get"

    /**
     * Each instance gets a fresh uppercase random UUID, so copy() also produces a new id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    class Params : NetworkObject()

    data class Response(
        val views: List<EndpointViewPermission>
    ) : NetworkObject()

    override lateinit var error: EndpointError

    override lateinit var result: Response
}
