/*
 * Describes the request that submits an existing application, identified by the same applicationID
 * that the start and reset responses return. The response adds no members of its own to
 * PassportManager.Application.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SubmitApplication(override var params: Params): EndpointRequestType<SubmitApplication.Params, SubmitApplication.Response> {
    override var method: String = "document.application.submit"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    /**
     * Codes 300010 to 300012 end the numbering that the reset and start requests begin.
     */
    object Error {
        const val unAuth = 300010
        const val appDoesExist = 300011
        const val shouldHaveLeast = 300012
    }

    @Serializable
    class Params(
            var applicationID: String
    ) : NetworkObject()

    @Serializable
    class Response : PassportManager.Application()
}
