/*
 * Describes the "billing.voicemail.remove" request, version 1.0, which sends one id and gets an
 * empty response, so success shows only as a set result.
 */
package nexus.billing.methods.requests.voicemail

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class RemoveVoiceMail(
    override var params: Params ,
) : EndpointRequestType<RemoveVoiceMail.Params, RemoveVoiceMail.Response> {
    override lateinit var result: Response
    override lateinit var error: EndpointError

    override var method: String = "billing.voicemail.remove"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * This id names what to remove and differs from the request's own generated id.
     */
    @Serializable
    data class Params(var id: String) : NetworkObject()

    @Serializable
    class Response: NetworkObject()

    object Error {
        const val cantDeleteActiveGreeting =214
        const val wrongIdGreeting =  215
    }
}
