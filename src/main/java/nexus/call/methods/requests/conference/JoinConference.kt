/*
 * Describes the "conference.join" request, sent with a channelID and endpointID and answered by
 * filling either result with a PublicCall or error with an EndpointError.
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
data class JoinConference (
        override var params: Params) : EndpointRequestType<JoinConference.Params, PublicCall> {

    override var method = "conference.join"

    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 2.0

    override lateinit var result: PublicCall
    override lateinit var error: EndpointError

    /**
     * Holds the same five code values as the Error object of CreateConference.
     */
    object Error {
        const val incorrectUseOfMethod = 203
        const val serverInternalError = 201
        const val unauthorizedAccessToCall = 202
        const val callIDAlreadyInUse = 208
        const val maxConnectedToCall = 209
    }

    @Serializable
    data class Params(
            var channelID: String,
            var endpointID: String) : NetworkObject()

}
