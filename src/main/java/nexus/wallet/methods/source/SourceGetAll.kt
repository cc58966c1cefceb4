/*
 * Builds a request for all wallet sources that takes no parameters, and holds the reply: either an
 * EndpointError or an array of source identifier strings.
 */
package nexus.wallet.methods.source

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SourceGetAll(
    override var params: Params
) : EndpointRequestType<SourceGetAll.Params, SourceGetAll.Response> {
    override var method: String = "wallet.source.all"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params : NetworkObject()

    @Serializable
    class Response(var sources: Array<String>) : NetworkObject()
    object Error

    /**
     * Both fields are lateinit, so reading error or result before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
}
