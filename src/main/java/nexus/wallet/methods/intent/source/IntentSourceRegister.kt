/*
 * Describes one call to the wallet.intent.source.register endpoint as a serializable object.
 * Params carries a source ID and a currency, and result and error stay unset until something
 * assigns them.
 */
package nexus.wallet.methods.intent.source

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency
import nexus.wallet.common.Intent

@Serializable
data class IntentSourceRegister(override var params: IntentSourceRegister.Params): EndpointRequestType<IntentSourceRegister.Params, IntentSourceRegister.Response> {

    /**
     * Both error and result are lateinit, so reading either one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method: String = "wallet.intent.source.register"
    /**
     * Each instance gets a fresh random ID. Locale.ROOT keeps the uppercasing the same whatever
     * the device locale is.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0

    object Error

    @Serializable
    class Params(
        var sourceID: String,
        var currency: Currency
    ): NetworkObject()

    @Serializable
    class Response: Intent()
}
