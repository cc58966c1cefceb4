/*
 * Describes the request that resets a passport application for one country. Params carries the
 * country, result holds the application's ID and status, and error holds a failure whose codes are
 * listed in Error.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ResetApplication(override var params: Params): EndpointRequestType<ResetApplication.Params, ResetApplication.Response> {
    override var method: String = "document.application.reset"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Codes 300001 to 300003; the start and submit requests continue this numbering without
     * overlap.
     */
    object Error {
        const val unAuth = 300001
        const val appNotFound = 300002
        const val serverError = 300003
    }

    @Serializable
    class Params(
        var country: String
    ) : NetworkObject()

    @Serializable
    data class Response(
        var applicationID: String,
        var status: String
    ) : NetworkObject()
}
