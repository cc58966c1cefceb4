/*
 * Describes the "conference.kick" request, which names a single participant in the call callID for
 * endpointID, and is answered by filling either result with a PublicCall or error with an
 * EndpointError.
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
data class KickParticipant (
        override var params: Params) : EndpointRequestType<KickParticipant.Params, PublicCall> {

    override var method = "conference.kick"

    /**
     * Each instance gets a new random ID, uppercased with Locale.ROOT so its casing is
     * locale-independent.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 2.0

    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    /**
     * Holds the same five codes as the Error object of InviteParticipant in another order; the
     * order of these const vals carries no meaning.
     */
    object Error {
        const val callNotAvailable = 200
        const val incorrectUseOfMethod = 203
        const val unauthorizedAccessToCall = 202
        const val permissionError = 204
        const val serverInternalError = 201
    }

    @Serializable
    data class Params(
            var callID: String,
            var endpointID: String,
            var participant: String) : NetworkObject()

}
