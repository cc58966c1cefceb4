/*
 * Notification named billing.profile at version 1.0, whose params carry one Profile's fields; id
 * starts null.
 */
package nexus.billing.methods.notifications

import nexus.billing.methods.profile.Profile
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class ProfileUpdateNotify: EndpointNotificationType<ProfileUpdateNotify.Params> {
    override var id: String? = null
    /**
     * Being lateinit, params throws UninitializedPropertyAccessException if read before
     * assignment.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "billing.profile"

    @Serializable
    class Params: Profile()
}
