/*
 * Models one call to the account.get.profile endpoint. It pairs an optional list of account IDs
 * with a response that may carry several profiles, a single profile, or IDs that went unmatched.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
data class GetProfile(
    override var params: Params
) : EndpointRequestType<GetProfile.Params, GetProfile.Response> {
    override var method = "account.get.profile"
    /**
     * Each instance gets a fresh upper-case UUID. Because it is a body property, it is left out of
     * the data class equals and hashCode, which compare params only.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    data class Params(
        var accountIDs: Array<String>? = null
    ): NetworkObject()

    @Serializable
    data class Response(
        var profiles: Array<PublicProfile>? = null,
        var profile: PublicProfile? = null,
        var notFound: Array<String>? = null
    ): NetworkObject()
}
