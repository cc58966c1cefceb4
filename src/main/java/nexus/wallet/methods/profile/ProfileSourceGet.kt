/*
 * Models a lookup of one profile source by ID through "wallet.profile.source", with the response
 * typed as a Profile.ProfileSource subclass.
 */
package nexus.wallet.methods.profile

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Profile

@Serializable
data class ProfileSourceGet(
    override var params: Params
) : EndpointRequestType<ProfileSourceGet.Params, ProfileSourceGet.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "wallet.profile.source"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    object Error

    @Serializable
    class Params(
        var profileSourceID: String
    ) : NetworkObject()

    /**
     * Adds no members, so every field comes from Profile.ProfileSource.
     */
    @Serializable
    class Response : Profile.ProfileSource()
}
