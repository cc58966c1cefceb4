/*
 * Models an "account.presence.notification" message that pairs an account ID with its
 * PublicProfile.Presence; unlike the requests, it has no generated id.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
class SetPresenceNotify:
    EndpointNotificationType<SetPresenceNotify.Params> {
    override var method: String = "account.presence.notification"
    override var id: String? = null
    override var version: Double = 1.0
    /**
     * Params has no constructor argument, so it must be assigned before it is read, or the read
     * throws.
     */
    override lateinit var params: Params
    @Serializable
    class Params(
        var presence: PublicProfile.Presence,
        var accountID: String,
        var ttl: Double? = null
    ): NetworkObject()
}
