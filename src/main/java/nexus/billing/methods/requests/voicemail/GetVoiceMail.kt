/*
 * Describes the "billing.voicemail.get" request, version 1.0, which sends empty params and expects
 * an optional current greeting id plus default and custom greeting arrays. Result and error are
 * lateinit, so reading one that was never set throws.
 */
package nexus.billing.methods.requests.voicemail

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetVoiceMail(
    override var params: Params
) : EndpointRequestType<GetVoiceMail.Params, GetVoiceMail.Response> {
    override lateinit var result: Response
    override lateinit var error: EndpointError

    override var method: String = "billing.voicemail.get"
    /**
     * Each instance gets its own upper-case random UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params: NetworkObject()

    @Serializable
    data class Response(
        var currentGreetingId: String? = null,
        var defaultGreetings: Array<Greeting>,
        var customGreetings: Array<Greeting>
    ): NetworkObject()

    @Serializable
    class Greeting(
        var id: String,
        var name: String,
        var fileId: String? = null,
        var createdAt: Double? = null,
    ) : NetworkObject()

    object Error{
        /**
         * Error code 213 is this request's named failure; the remove request uses 214 and 215.
         */
        const val vmGreetingNotAvailable = 213
    }
}
