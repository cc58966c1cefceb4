/*
 * Builds a request for one wallet transaction by its ID and holds the reply, either an
 * EndpointError or a Response shaped as Transaction.
 */
package nexus.wallet.methods.transaction

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Transaction

/**
 * As a data class, equals and hashCode compare only params, not id, error or result.
 */
@Serializable
data class TransactionGet(
    override var params: Params
) : EndpointRequestType<TransactionGet.Params, TransactionGet.Response> {
    override var method: String = "wallet.transaction"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(var transactionID: String) : NetworkObject()

    @Serializable
    class Response : Transaction()
    object Error

    override lateinit var error: EndpointError
    override lateinit var result: Response
}
