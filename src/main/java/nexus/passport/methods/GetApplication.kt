/*
 * Models the "document.application.get" request in the same way as DocumentGetSets: Params carry
 * an optional applicationID, and the Response returns an array of PassportManager.Application.
 */
package nexus.passport.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetApplication(
    override var params: Params
) : EndpointRequestType<GetApplication.Params, GetApplication.Response> {

    override var method: String = "document.application.get"

    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    object Error {
        const val unAuth = 300043

        /**
         * This number is the same as DocumentGetSets.Error.docSetIdNotFound, so a handler must
         * know which request was sent to tell the two apart.
         */
        const val applicationNotFound = 300016
    }

    override lateinit var error: EndpointError

    override lateinit var result: Response

    @Serializable
    class Params(var applicationID: String?) : NetworkObject()

    @Serializable
    data class Response(var application: Array<PassportManager.Application>) : NetworkObject()
}
