/*
 * Builds a "billing.profile" request in the same shape as the other endpoint requests. Params
 * carries no fields, and Response takes all of its fields from Profile.
 */
package nexus.billing.methods.requests

import java.util.UUID

import nexus.billing.methods.profile.Profile
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetProfile(
    override var params: Params
) : EndpointRequestType<GetProfile.Params, GetProfile.Response> {
    override var method = "billing.profile"
    override lateinit var error: EndpointError
    override lateinit var result: Response
    /**
     * A new id is generated for every request object, while data-class equality still compares
     * params only.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    class Params : NetworkObject()

    @Serializable
    class Response : Profile()
}
