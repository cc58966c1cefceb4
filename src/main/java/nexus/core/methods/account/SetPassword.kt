/*
 * Builds an "account.password.set" request carrying a password and a reference ID; success yields
 * a Response with no fields, so the outcome shows in whether result or error is assigned.
 */
package nexus.core.methods.account

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetPassword(override var params: SetPassword.Params):
        EndpointRequestType<SetPassword.Params, SetPassword.Response> {
    override var method: String = "account.password.set"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(
            var password: String,
            var referenceID: String
    ): NetworkObject()
    @Serializable
    class Response: NetworkObject()
}
