/*
 * Describes the request that submits a call's quality rating: Params carry the call and endpoint
 * ids, the duration, the star count and optional per-option answers, sent under method
 * cdr.quality.set with a random uppercase id.
 */
package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class CallQualitySet(override var params: Params) : EndpointRequestType<CallQualitySet.Params, CallQualitySet.Response> {

    override var method: String = "cdr.quality.set"
    override var id: String = UUID.randomUUID().toString().uppercase()
    /**
     * Reading error or result before assignment throws, since both are lateinit.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var version: Double = 2.0

    @Serializable
    data class Params(
        var callId: String,
        var endpointId: String,
        var callDuration: Int,
        var stars: Int,
        var answers: Array<QualityAnswer>? = null
    ) : NetworkObject()

    @Serializable
    class QualityAnswer(
        var optionId: String,
        var comment: String? = null,
        var value: Boolean? = null
    ) : NetworkObject()


    /**
     * Response declares no fields of its own.
     */
    @Serializable
    class Response : NetworkObject()

}
