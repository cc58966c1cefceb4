/*
 * Asks the wallet to validate accepting the transfer with the given ID into the profile source
 * with the given ID, under method wallet.validate.transfer.accept. The reply either nests the
 * acceptance validation inside transfer or gives a failure reason.
 */
package nexus.wallet.methods.validate

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons

@Serializable
data class ValidateTransferAccept(
    override var params: Params
) : EndpointRequestType<ValidateTransferAccept.Params, ValidateTransferAccept.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "wallet.validate.transfer.accept"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable class Params (
        var transferID: String,
        var profileSourceID: String
    ) : NetworkObject()

    /**
     * Both fields are optional and default to null, so a caller reads whichever one is non-null.
     */
    @Serializable class Response (
        var transfer: Transfer? = null,
        var failed: Failed? = null
    ) : NetworkObject()

    class Failed (var reason: ValidationFailedReasons) : NetworkObject()

    /**
     * Inside this class the name Transfer means this wrapper, which holds only the accept
     * validation.
     */
    class Transfer (var accept: Validation) : NetworkObject()

    object Error

}
