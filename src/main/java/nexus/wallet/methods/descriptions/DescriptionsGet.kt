/*
 * Builds a wallet.description request: Params take a language and optional source IDs, and
 * Response holds the returned Descriptions.
 */
package nexus.wallet.methods.descriptions

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Descriptions

@Serializable
data class DescriptionsGet(override var params: Params) : EndpointRequestType<DescriptionsGet.Params, DescriptionsGet.Response> {
    object Error
    /**
     * Being lateinit, reading error or result before assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "wallet.description"
    @Serializable
    data class Params(
            var language: String,
            var sourceID: Array<String>? = null
    ) : NetworkObject()
    @Serializable
    class Response(
            var descriptions: Array<Descriptions>
    ) : NetworkObject()
    /**
     * Each instance gets a fresh random UUID, upper-cased, as its id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0
}
