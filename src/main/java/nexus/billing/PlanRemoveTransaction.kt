/*
 * Runs with a writable database to delete the plan stored under profilePlanId. If such a plan
 * exists, it also publishes a Delete NotifyObject on the billing kit's planChangeEvent. result
 * becomes true even when no plan matched, so it only shows that the body finished without
 * throwing.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.billing.models.PlanObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class PlanRemoveTransaction(private val profilePlanId: String, private val result: Ref.BooleanRef, private val controller: BillingController) :
    (SQLiteDatabase) -> Unit {

    override fun invoke(writableDatabase: SQLiteDatabase) {
        val planObject: PlanObject? = PlanObject.findBy(writableDatabase, profilePlanId)
        if (planObject != null) {
            planObject.delete(writableDatabase)
            controller.core.getBillingKit().planChangeEvent.accept(NotifyObject(NotifyType.Delete, planObject))
        }
        result.element = true
    }
}
