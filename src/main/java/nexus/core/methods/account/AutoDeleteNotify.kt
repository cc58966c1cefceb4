/*
 * Describes a notification carrying the account's auto-delete setting, wrapped in params as an
 * enabled flag and a day count.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class AutoDeleteNotify : EndpointNotificationType<AutoDeleteNotify.Params> {
    override var id: String? = null

    override var version: Double = 1.0

    override var method: String = "account.set.autodelete.notification"

    /**
     * Must be assigned before it is read, or the access throws.
     */
    override lateinit var params: Params

    @Serializable
    class Params(
        var autoDelete: UserAutoDelete
    ) : NetworkObject()

    @Serializable
    class UserAutoDelete(
        var enabled: Boolean,
        var days: Int
    ) : NetworkObject()
}
