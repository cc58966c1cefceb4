/*
 * Models the code-validation request: Params pairs a codeId with the code, and the outcome is
 * stored either in result, which holds a referenceID, or in error.
 */
package nexus.core.methods.auth

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class AuthValidCode(override var params: Params) : EndpointRequestType<AuthValidCode.Params, AuthValidCode.Response> {
    override var method = "auth.validate.code"
    /**
     * The types of these properties are inferred rather than declared, and the id is generated
     * again for each new instance.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    object Error{
        const val invalidCode = 300048
    }

    @Serializable
    data class Params(
        var codeId: String,
        var code: String
    ): NetworkObject()

    @Serializable
    data class Response(
        var referenceID: String
    ): NetworkObject()
}
