/*
 * Describes the account.set.profile.notification message, whose params is a PublicProfile itself
 * rather than a nested Params class; id starts null.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
class SetProfileNotify : EndpointNotificationType<PublicProfile> {
    override var id: String? = null
    override var version: Double = 1.0
    override var method: String = "account.set.profile.notification"
    override lateinit var params: PublicProfile
}
