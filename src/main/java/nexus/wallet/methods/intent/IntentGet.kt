/*
 * Request that fetches one wallet intent by its ID. The reply is an Intent subclass placed in
 * result, or a failure placed in error.
 */
package nexus.wallet.methods.intent

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Intent

@Serializable
data class IntentGet(
    override var params: IntentGet.Params,
) : EndpointRequestType<IntentGet.Params, IntentGet.Response> {
    override var method: String = "wallet.intent"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    object Error
    @Serializable data class Params(
        var intentID: String,
    ) : NetworkObject()
    @Serializable class Response : Intent()
    /**
     * Both properties are lateinit, so reading error or result before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
}
