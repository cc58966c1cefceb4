package nexus.billing

import nexus.billing.methods.notifications.ProfilePlanUpdateNotify
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal suspend fun BillingController.handleProfilePlanUpdate(params: ProfilePlanUpdateNotify.Params) {
    // Only the removed state deletes; every other state saves the plan, replacing any stored copy.
    if (params.state == ProfilePlan.State.removed) {
        core.database.run {
            // Fetch and assess the existence of the locally persisted plan by its ID.
            PlanObject.findBy(
                db = this,
                id = params.id
            )?.let {
                // Delete the plan from the local storage and propagate the change.
                it.delete(db = this)
                // The delete event fires only when the plan existed locally, so an unknown id
                // changes nothing and notifies no one.
                core.getBillingKit().planChangeEvent.accept(
                    NotifyObject(
                        type = NotifyType.Delete,
                        value = it
                    )
                )
            }
        }
    } else {
        this.saveProfilePlan(
            language = NCPCore.currentLanguage,
            plan = params,
            notify = true
        )
    }
}
