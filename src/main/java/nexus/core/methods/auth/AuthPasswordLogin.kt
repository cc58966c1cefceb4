/*
 * Models a password login request: Params carries the password, the fixed method name and version
 * go with it, and the outcome lands in error or result, the latter holding a referenceID.
 */
package nexus.core.methods.auth

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class AuthPasswordLogin(override var params: Params) : EndpointRequestType<AuthPasswordLogin.Params, AuthPasswordLogin.Response> {
    override var method: String = "auth.password.login"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Reading error or result before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    object Error {
        const val wrongPassword = 300401
    }

    @Serializable
    data class Params(
        var password: String
    ): NetworkObject()

    @Serializable
    data class Response(
        var referenceID: String
    ): NetworkObject()
}
