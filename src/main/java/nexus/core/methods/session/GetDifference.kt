/*
 * Models the "session.queue.difference" call as a request object: the caller supplies Params, the
 * method and id are set at construction, and error or result is assigned later from the reply.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.system.SystemUpdatesNotify

@Serializable
data class GetDifference(
    override var params: Params
): EndpointRequestType<GetDifference.Params, GetDifference.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "session.queue.difference"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * fromSeq is required, and toSeq defaults to null, so a Params built with only fromSeq leaves
     * the upper bound unset.
     */
    @Serializable
    data class Params(
        var fromSeq: Int,
        var toSeq: Int? = null
    ): NetworkObject()

    @Serializable
    data class Response(
        var updates: Array<SystemUpdatesNotify.Params>,
        var more: Boolean,
        var resync: Boolean? = null // full synchronization needed
    ): NetworkObject()
}
