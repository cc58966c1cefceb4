/*
 * Describes the request that creates a conference: a title and endpoint ID are wrapped in Params,
 * sent under the method name "conference.create", and answered by filling either result with a
 * PublicCall or error with an EndpointError.
 */
package nexus.call.methods.requests.conference

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
data class CreateConference (
        override var params: Params) : EndpointRequestType<CreateConference.Params, PublicCall> {

    override var method = "conference.create"
    /**
     * Uppercased with Locale.ROOT so the ID's casing does not depend on the device's default
     * locale; every new instance, including one made by copy(), draws a fresh random ID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 2.0

    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    object Error {
        const val incorrectUseOfMethod = 203
        const val serverInternalError = 201
        const val maxConnectedToCall = 209
        const val callIDAlreadyInUse = 208
        const val unauthorizedAccessToCall = 202
    }
    @Serializable
    data class Params(
            var title: String,
            var endpointID: String) : NetworkObject()
}
