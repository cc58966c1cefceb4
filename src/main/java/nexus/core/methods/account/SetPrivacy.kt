/*
 * Builds the request that adds or removes privacy rules: Params holds two optional arrays of
 * PrivacyAction, each naming a PrivacyType string, and Response carries no fields.
 */
package nexus.core.methods.account

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetPrivacy(override var params: Params) :
    EndpointRequestType<SetPrivacy.Params, SetPrivacy.Response> {
    override var method: String = "account.privacy.set"
    /**
     * Each instance gets a new upper-case random UUID, but equals and hashCode compare only
     * params, not this id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version = 1.0
    /**
     * Reading error or result before either is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response

    @Serializable
    class Params(
        var add: Array<PrivacyAction>? = null,
        var remove: Array<PrivacyAction>? = null
    ) : NetworkObject()

    /**
     * Only privacyType is required, while whitelist, blacklist and visibility default to null.
     */
    data class PrivacyAction(
        var whitelist: Array<String>? = null,
        var blacklist: Array<String>? = null,
        var visibility: String? = null,
        var privacyType: String
    )

    /**
     * These values are meant for PrivacyAction.privacyType, which is a plain String, so other
     * strings are not rejected.
     */
    object PrivacyType {
        const val profile: String = "PROFILE"
        const val call: String = "CALL"
        const val groupInvite: String = "GROUP_INVITE"
        const val avatar: String = "AVATAR"
        const val phoneNumber: String = "PHONE"
        const val account: String = "ACCOUNT"
        const val status: String = "STATUS"
        const val payment: String = "PAYMENT"
    }

    @Serializable
    class Response : NetworkObject()
}
