/*
 * Models the errors.endpoint.post request: Params needs only a reason, with optional source
 * location, metadata, tag and severity, and the lateinit error and result can't be read before
 * something assigns them.
 */
package nexus.core.methods.system

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class PostEndpointErrors(override var params: Params) : EndpointRequestType<PostEndpointErrors.Params, PostEndpointErrors.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "errors.endpoint.post"
    /**
     * Every instance gets a fresh random UUID, upper-cased with Locale.ROOT so the result doesn't
     * vary with the default locale.
     */
    override var id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 1.0
    companion object {
        /**
         * Matches the instance method, readable without building a request.
         */
        val method = "errors.endpoint.post"
    }

    enum class ErrorLevel {
        trace,
        debug,
        info,
        notice,
        warning,
        error,
        critical
    }

    @Serializable
    class ErrorSource(var file: String, var function: String, var line: Int, var column: Int) : NetworkObject()

    @Serializable
    data class Params(var reason: String, var method: String? = null, var source: ErrorSource? = null, var metadata: Map<String, String>? = null, var userInfo: String? = null, var tag: String? = null, var level: ErrorLevel? = null) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
