/*
 * Builds the account.set.profile request: optional name and avatar fields go out in Params, and
 * the reply's Response wraps them again as a SetProfileResult.
 */
package nexus.core.methods.account

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * account.set.profile
 **/
@Serializable
data class SetProfile(override var params: Params) :
    EndpointRequestType<SetProfile.Params, SetProfile.Response> {
    override var method: String = "account.set.profile"
    /**
     * Each instance gets a new upper-case random UUID, but data-class equality compares only
     * params.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: SetProfile.Response

    /**
     * Every field defaults to null, so a caller can fill in only the fields it has.
     */
    @Serializable
    data class Params(
        var username: String? = null,
        var firstname: String? = null,
        var lastname: String? = null,
        var avatar: String? = null
    ) : NetworkObject()

    @Serializable
    data class Response(
        var profile: SetProfileResult
    ) : NetworkObject()

    /**
     * It holds the same four fields as Params but is a plain class, so it has no generated equals
     * or copy.
     */
    @Serializable
    class SetProfileResult(
        var firstname: String? = null,
        var lastname: String? = null,
        var username: String? = null,
        var avatar: String? = null
    ) : NetworkObject()
}
