/*
 * Describes the wallet.intent.transfer.send request, which sends an account ID, an integer amount
 * with its currency, and optionally a transfer ID and a selected source. Its reply is read as an
 * Intent. Params are given at construction, while error and result stay unset until something
 * assigns them.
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
import nexus.wallet.common.SelectedSource

@Serializable
data class IntentTransferSend(override var params: Params) : EndpointRequestType<IntentTransferSend.Params, IntentTransferSend.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "wallet.intent.transfer.send"
    /**
     * Each instance gets a fresh random UUID in upper case, and Locale.ROOT keeps that casing the
     * same under any device locale.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0

    // MARK: - Error
    object Error

    // MARK: - Params
    @Serializable
    class Params(
        var transferID: String? = null,
        var accountID: String,
        var amount: Int,
        var currency: Currency,
        var selected: SelectedSource? = null
    ) : NetworkObject()

    // MARK: - Response
    @Serializable
    class Response : Intent()

}
