/*
 * Builds a "channel.update.delivery" request carrying an account id, an integer delivery option
 * and an optional snoozeTtl, with an empty Response.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class UpdateParticipantDelivery(override var params: Params):
    EndpointRequestType<UpdateParticipantDelivery.Params, UpdateParticipantDelivery.Response> {

    @Serializable
    data class Params(var accountId: String, var deliveryOption: Int, var snoozeTtl: Double? = null): NetworkObject()

    @Serializable
    class Response: NetworkObject()

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "channel.update.delivery"
    /**
     * Each instance draws its own random UUID, uppercased, so two requests with equal params still
     * carry different ids.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
}
