/*
 * Defines the endpoint.validate.code request, which checks a code sent to a phone number or an
 * email address. Params is sent, and Response carries the token, account ID, optional refresh
 * token and view permissions. Moshi generates adapters for the request and both nested classes.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonClass

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.access.EndpointViewPermission

@JsonClass(generateAdapter = true)
data class ValidCode(override var params: ValidCode.Params) : EndpointRequestType<ValidCode.Params, ValidCode.Response> {
    override var method: String = "endpoint.validate.code"
    /**
     * Each new instance gets a fresh random UUID in upper case as its id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * result and error are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: ValidCode.Response
    override lateinit var error: EndpointError

    object Error {
        const val apiKeyNotFound = 300041
        const val invalidNumOrCode = 300039
        const val phoneNumberError = 300042
        const val sendingCode = 300040
    }

    @JsonClass(generateAdapter = true)
    data class Params(val phoneNumber: String? = null, val email: String? = null, val codeId: String, val code: String) :
        NetworkObject()

    @JsonClass(generateAdapter = true)
    data class Response(
        val token: String,
        val accountID: String,
        val refreshToken: String? = null,
        val views: List<EndpointViewPermission>
    ) : NetworkObject()
}
