/*
 * Describes the "conference.invite" request, which carries a list of participant strings for the
 * call named by callID on behalf of endpointID; the reply fills either result with a PublicCall or
 * error with an EndpointError.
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
data class InviteParticipant (
        override var params: Params) : EndpointRequestType<InviteParticipant.Params, PublicCall> {

    override var method = "conference.invite"

    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 2.0

    /**
     * Both are lateinit, so reading whichever one the response did not set throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    object Error {
        const val callNotAvailable = 200
        const val incorrectUseOfMethod = 203
        const val serverInternalError = 201
        const val permissionError = 204
        const val unauthorizedAccessToCall = 202
    }

    @Serializable
    data class Params(
            var callID: String,
            var endpointID: String,
            var participants: Array<String>) : NetworkObject()
}
