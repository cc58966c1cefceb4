/*
 * Asks the wallet to validate topping up one selected source from another by a given amount. The
 * reply holds either a validation for each of the debit and credit sides, or a failure reason.
 */
package nexus.wallet.methods.validate

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Amount
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons

@Serializable
data class ValidateProfileSourceTopup(
    override var params: Params
) : EndpointRequestType<ValidateProfileSourceTopup.Params, ValidateProfileSourceTopup.Response> {

    override lateinit var error: EndpointError
    /**
     * Reading result or error before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Response
    override var method: String = "wallet.validate.profile.source.topup"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable class Params (
        var debit: SelectedSource,
        var credit: SelectedSource,
        var amount: Amount
    ) : NetworkObject()

    /**
     * Both fields default to null, and nothing here stops both or neither from being set, so
     * readers test each one for null.
     */
    @Serializable class Response (
        var validated: Validated? = null,
        var failed: Failed? = null
    ) : NetworkObject()

    class Failed (var reason: ValidationFailedReasons) : NetworkObject()

    /**
     * Holds one validation per side, matching the debit and credit sources in Params.
     */
    class Validated (
        var debit: Validation,
        var credit: Validation
    ) : NetworkObject()
}
