package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Requests a call pre-check. Use it to know whether a call can be made and to display the estimated cost to the user.
 * @param params A [CallPreCheck.Params] containing the destination number and locale
 *
 * @property params A [CallPreCheck.Params] containing the destination number and locale
 * @property method A string indicating the name of the method
 * @property id The id of the request
 * @property version Version number
 * @property result The result of the call [CallPreCheck.Result]
 */
@Serializable
data class CallPreCheck(override var params: Params): EndpointRequestType<CallPreCheck.Params, CallPreCheck.Result> {

    @Serializable
    data class Params(var destinationNumber: String, var locale: String): NetworkObject()

    @Serializable
    data class Result (
        var accept: Accept? = null,
        var confirm: Confirm? = null,
        var reject: Reject? = null
    ) : NetworkObject()

    @Serializable
    data class CLID(var ntype: String, var number: String)

    @Serializable
    data class Accept(var balance: Double, var currency: String,
                      var clid: CLID,
                      var durationMin: Int,
                      var rate: Double,
                      var rateCurrency: String)

    @Serializable
    data class Confirm(var reason: Reason, var balance: Double, var currency: String, var clid: CLID, var durationMin: Int, var rate: Double, var rateCurrency: String)

    object Error {
        const val serverInternalError = 201
    }

    enum class Reason {
        DIDAvailable,
        lowBalance
    }

    enum class Reject {
        noDID,
        DIDNotApproved,
        lowBalance,
        unknown
    }

    override var method = "billing.call.precheck"
    /**
     * Set when the instance is built, and copy() builds a new instance, so a copied request gets a
     * fresh id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0

    override lateinit var error: EndpointError
    /**
     * Unset until assigned; reading error or result before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Result
}
