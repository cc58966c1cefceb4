/*
 * Asks the wallet to validate requesting an amount in a currency for an account, optionally naming
 * a profile source, under method wallet.validate.transfer.request. The reply either holds the
 * request validation inside transfer or gives a failure reason.
 */
package nexus.wallet.methods.validate

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons

@Serializable
data class ValidateTransferRequest (
    override var params: Params
) : EndpointRequestType<ValidateTransferRequest.Params, ValidateTransferRequest.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "wallet.validate.transfer.request"
    /**
     * equals and hashCode compare only params, so two requests with equal params are equal even
     * though their ids differ.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * amount is a plain Int with no range check here, and profileSource is the only parameter that
     * may be null.
     */
    @Serializable class Params (
        var accountID: String,
        var amount: Int,
        var currency: Currency,
        var profileSource: String?
    ) : NetworkObject()

    /**
     * Both fields default to null, so a response with neither set still constructs, and readers
     * must check each one.
     */
    @Serializable class Response (
        var transfer: Transfer? = null,
        var failed: Failed? = null
    ) : NetworkObject()

    class Failed (var reason: ValidationFailedReasons) : NetworkObject()

    class Transfer (var request: Validation) : NetworkObject()

    object Error

}
