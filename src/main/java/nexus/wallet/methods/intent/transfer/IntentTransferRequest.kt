/*
 * Models a wallet.intent.transfer.request call that carries an account ID, an integer amount, a
 * currency and an optional profile source. Result and error stay unassigned until set elsewhere.
 */
package nexus.wallet.methods.intent.transfer

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency
import nexus.wallet.common.Intent

@Serializable
data class IntentTransferRequest(override var params: IntentTransferRequest.Params): EndpointRequestType<IntentTransferRequest.Params, IntentTransferRequest.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method: String = "wallet.intent.transfer.request"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0

    object Error


    @Serializable
    class Params(
        var accountID: String,
        var amount: Int,
        var currency: Currency,
        var profileSource: String? = null
        ): NetworkObject()

    @Serializable
    class Response: Intent()
}
