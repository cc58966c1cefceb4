/*
 * Represents the "account.set.password.notification" message, whose params name the affected
 * account and, through AuthInfo, whether it has a password.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class SetPasswordNotify: EndpointNotificationType<SetPasswordNotify.Params> {
    /**
     * Stays null unless assigned; no id is generated here, unlike in the request classes.
     */
    override var id: String? = null
    override var version: Double = 1.0
    override var method: String = "account.set.password.notification"
    override lateinit var params: Params

    class AuthInfo(
        var hasPassword: Boolean
    )

    @Serializable
    class Params(
            var accountID: String,
            var auth: AuthInfo
    ): NetworkObject()
}
