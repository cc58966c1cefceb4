/*
 * Request object for the billing.coins.validate.pay method. Type builds it from Params, which hold
 * the payment token and an optional failureKey, and Response carries no fields.
 */
package nexus.billing

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Validates a coins payment by its token; failureKey names a failed payment.
 */
@Serializable
data class CoinsValidatePay(
    override var params: Params
) : EndpointRequestType<CoinsValidatePay.Params, CoinsValidatePay.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "billing.coins.validate.pay"
    /**
     * Each instance gets a fresh random UUID in uppercase.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    /** Builds the request from its params. */
    object Type : (Params) -> CoinsValidatePay {
        override fun invoke(params: Params) = CoinsValidatePay(params)
    }

    @Serializable class Params(
        var token: String,
        var failureKey: String?,
    ) : NetworkObject()

    /**
     * Declares no fields, so a decoded result carries nothing beyond its type.
     */
    @Serializable class Response : NetworkObject()
}
