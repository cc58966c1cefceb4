/*
 * Builds a request for a single wallet source by its ID and holds the reply, which is either an
 * EndpointError or a Response that has the shape of Source.
 */
package nexus.wallet.methods.source

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Source

@Serializable
data class SourceGet(
    override var params: Params
) : EndpointRequestType<SourceGet.Params, SourceGet.Response> {
    override var method: String = "wallet.source"
    /**
     * Each instance gets a fresh uppercase random UUID, so copy() also produces a new id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params(var sourceID: String) : NetworkObject()

    @Serializable
    class Response : Source()
    object Error

    override lateinit var error: EndpointError
    override lateinit var result: Response
}
