/*
 * Request that cancels one wallet intent, named by its ID, with the reply typed as an Intent.
 * Callers read method, id and version; result or error is assigned later.
 */
package nexus.wallet.methods.intent

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Intent

@Serializable
data class IntentCancel(
    override var params: IntentCancel.Params,
) : EndpointRequestType<IntentCancel.Params, IntentCancel.Response> {
    override var method: String = "wallet.intent.cancel"
    /**
     * A fresh uppercase UUID is made for every instance, copy() included. It sits outside the
     * constructor, so equals ignores it.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    object Error
    @Serializable data class Params(
        var intentID: String,
    ) : NetworkObject()
    @Serializable class Response : Intent()
    override lateinit var error: EndpointError
    override lateinit var result: Response
}
