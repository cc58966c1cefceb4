/*
 * Request object for the billing.coins.buy method. Params bundles the account credentials with the
 * purchase details, Type builds a request from Params, and Response carries no fields.
 */
package nexus.billing

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Buys coins from a balance for the given price, in the shop named by shopUid.
 */
@Serializable
data class CoinsBuy(
    override var params: Params
) : EndpointRequestType<CoinsBuy.Params, CoinsBuy.Response> {
    /**
     * These are lateinit, so reading error or result before it is assigned throws.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.coins.buy"
    /**
     * Each instance gets a fresh random UUID in uppercase as its id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    /** Builds the request from its params. */
    object Type : (Params) -> CoinsBuy {
        override fun invoke(params: Params) = CoinsBuy(params)
    }

    @Serializable class Credentials(
        var accountToken: String,
        var balanceId: String,
    ) : NetworkObject()

    /**
     * phone is the only optional param.
     */
    @Serializable class Params(
        var credentials: Credentials,
        var title: String,
        var price: Int,
        var payload: String,
        var shopUid: String,
        var shopSecret: String,
        var method: String,
        var currency: String,
        var phone: String?,
    ) : NetworkObject()

    @Serializable class Response : NetworkObject()
}
