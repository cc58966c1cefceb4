/*
 * Replaces one service in a stored plan with a forwarding response, saves the plan and publishes
 * an Update event. It runs inside core.database.run.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.billing.models.PlanObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ServiceForwardingUpdate(
    private val profilePlanId: String,
    private val resp: ProfilePlanServiceForwarding.Response,
    private val controller: BillingController,
    private val profilePlanServiceId: String
): (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // If no plan matches profilePlanId, nothing is saved or published.
        PlanObject.findBy(db, profilePlanId)?.also { dbObj ->
            // update current PlanObject
            dbObj.plan.services.indexOfFirst {
                it.id == profilePlanServiceId
            }.takeIf { it != -1 }?.let {
                dbObj.plan.services[it] = resp
            }

            dbObj.update(db)
            controller.core.billingKit.planChangeEvent.accept(NotifyObject(NotifyType.Update, dbObj))
        }
    }
}
