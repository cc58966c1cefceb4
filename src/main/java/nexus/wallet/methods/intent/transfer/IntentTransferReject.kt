/*
 * Models a wallet.intent.transfer.reject call. Its Params hold just the transfer ID, and its
 * Response adds no fields beyond Intent.
 */
package nexus.wallet.methods.intent.transfer

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Intent

@Serializable
data class IntentTransferReject(override var params: IntentTransferReject.Params): EndpointRequestType<IntentTransferReject.Params, IntentTransferReject.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Because method is a var, this string is only the starting value and can be overwritten after
     * construction.
     */
    override var method: String = "wallet.intent.transfer.reject"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0

    object Error

    @Serializable
    class Params(
        var transferID: String
    ): NetworkObject()

    @Serializable
    class Response: Intent()
}
