/*
 * Describes a request that adds a voicemail from a file id and a name and expects the new
 * voicemail's id back.
 */
package nexus.billing.methods.requests.voicemail

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Only params is a constructor property, so the data class equals and hashCode compare params
 * alone, never the generated id.
 */
@Serializable
data class AddVoiceMail (
        override var params: Params
) : EndpointRequestType<AddVoiceMail.Params, AddVoiceMail.Response>  {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "billing.voicemail.add"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(
        var fileId :String,
        var name :String
    ) : NetworkObject()

    @Serializable
    data class Response(
        var id: String
    ) : NetworkObject()
}
