/*
 * Notification named billing.profile.plan at version 1.0, whose params carry one ProfilePlan's
 * fields; id starts null.
 */
package nexus.billing.methods.notifications

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class ProfilePlanUpdateNotify: EndpointNotificationType<ProfilePlanUpdateNotify.Params> {
    override var id: String? = null
    /**
     * Being lateinit, params throws UninitializedPropertyAccessException if read before
     * assignment.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "billing.profile.plan"

    @Serializable
    class Params: ProfilePlan()
}
