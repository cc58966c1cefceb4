/*
 * Builds a "billing.description" endpoint request whose Params are sent to the endpoint. The
 * Response or EndpointError is filled in later through lateinit fields, which throw if read before
 * being set.
 */
package nexus.billing.methods.requests

import java.util.UUID

import nexus.billing.methods.common.Descriptions
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * As a data class, equals, hashCode and copy use only params, so id, method, error and result are
 * ignored when comparing.
 */
@Serializable
data class GetDescriptions(
    override var params: Params
) : EndpointRequestType<GetDescriptions.Params, GetDescriptions.Response> {
    override var method = "billing.description"
    override lateinit var error: EndpointError
    override lateinit var result: Response
    /**
     * Each new instance gets a fresh uppercase random UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * Only language is required, and each of the four ID filters defaults to null.
     */
    @Serializable
    class Params(
        var language: String,
        var planIDs: Array<String>? = null,
        var serviceIDs: Array<String>? = null,
        var providerIDs: Array<String>? = null,
        var planCategoryIDs: Array<String>? = null
    ) : NetworkObject()

    @Serializable
    class Response(
        var descriptions: Array<Descriptions>
    ) : NetworkObject()

}
