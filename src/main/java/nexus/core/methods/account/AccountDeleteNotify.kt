/*
 * Describes an incoming account deletion notification whose params carry the scheduled, cancelled
 * and deleted times, any of which may be null.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class AccountDeleteNotify : EndpointNotificationType<AccountDeleteNotify.Params> {
    /**
     * Starts null; unlike the request types, no id is generated here.
     */
    override var id: String? = null

    override var version: Double = 1.0

    override var method: String = "account.delete.notification"

    override lateinit var params: Params

    @Serializable
    data class Params(
        var scheduledAt: Double?,
        var cancelledAt: Double?,
        var deletedAt: Double?
    ) : NetworkObject()
}
