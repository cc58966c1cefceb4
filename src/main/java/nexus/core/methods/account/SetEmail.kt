/*
 * Models the "account.email.set" request: params name the referenced account, the new address and
 * its type, the response echoes back an email string, and Error holds numeric codes in the 101400
 * to 101404 range named after failure cases.
 */
package nexus.core.methods.account

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetEmail(override var params: SetEmail.Params):
        EndpointRequestType<SetEmail.Params, SetEmail.Response> {
    override var method: String = "account.email.set"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    /**
     * Both result and error are lateinit: reading either before it is assigned throws
     * UninitializedPropertyAccessException, so check which one was set.
     */
    override lateinit var result: Response
    override lateinit var error: EndpointError

    object Error {
        var notMySystem = 101400
        var emailExists = 101401
        var multipleMainEmails = 101402
        var wrongEmailFormat = 101403
        var accountNotFound = 101404
    }

    @Serializable
    class Params(
            var referenceID: String,
            var email: String,
            var type: String
    ): NetworkObject()

    @Serializable
    data class Response(var email: String): NetworkObject()
}
