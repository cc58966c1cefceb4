/*
 * Models a wallet.intent.transfer.cancel call, identified only by a transfer ID. It has the same
 * request shape as the other transfer intents: a fixed method name, a random id and version 1.0.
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
data class IntentTransferCancel(override var params: IntentTransferCancel.Params): EndpointRequestType<IntentTransferCancel.Params, IntentTransferCancel.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response

    override var method: String = "wallet.intent.transfer.cancel"
    /**
     * The id is set in the class body, so copy() runs this initializer again and the copy gets a
     * new id instead of keeping the old one.
     */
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
