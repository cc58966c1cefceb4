/*
 * Database step that puts the service returned by the server into its stored plan, saves the plan
 * and publishes an Update event on planChangeEvent.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.billing.models.PlanObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SetVoiceMailPlanUpdate(private val profilePlanId: String,
                                      private val resp: ProfilePlanServiceVoiceMailSet.Response,
                                      private val controller: BillingController,
                                      private val profilePlanServiceId: String) : Function1<SQLiteDatabase, Unit?> {
    // Returns null when no plan with the given id is stored
    override fun invoke(db: SQLiteDatabase): Unit? {
        val planStatusObject = PlanObject.findBy(db, this.profilePlanId)
        if(planStatusObject != null) {
            // indexOfFirst gives -1 when no service has the id. For example, ids [a, b] searched
            // for b give index 1, and that entry is overwritten.
            val foundService = planStatusObject.plan.services.indexOfFirst { it.id == this.profilePlanServiceId }
            if(foundService != -1) {
                planStatusObject.plan.services[foundService] = this.resp
            }
            // The plan is saved and the Update event is sent even when no service matched, so
            // listeners still get the unchanged plan.
            planStatusObject.update(db)
            controller.core.billingKit.planChangeEvent.accept(NotifyObject(NotifyType.Update, planStatusObject))
            return Unit
        }
        return null
    }
}
