/*
 * Builds a paged request for wallet transactions, with page and per as params, and holds the
 * reply: either an EndpointError or one page of transactions with its PageMetadata.
 */
package nexus.wallet.methods.transaction

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.PageMetadata
import nexus.wallet.common.Transaction

@Serializable
data class TransactionGetAll(
    override var params: Params
) : EndpointRequestType<TransactionGetAll.Params, TransactionGetAll.Response> {
    override var method: String = "wallet.transaction.all"
    /**
     * The id is set once at construction and stays the same for this instance unless reassigned.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * page and per are sent as given, and nothing here checks their range.
     */
    @Serializable
    data class Params(var page: Int, var per: Int) : NetworkObject()

    @Serializable
    class Response(
        var metadata: PageMetadata,
        var transactions: Array<Transaction>
    ) : NetworkObject()

    object Error

    override lateinit var error: EndpointError
    override lateinit var result: Response
}
