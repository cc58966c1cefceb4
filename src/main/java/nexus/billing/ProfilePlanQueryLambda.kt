/*
 * Finds the plan with id profilePlanId and writes whatever PlanObject.findBy returns into the
 * shared reference, its only way of handing back the result.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

import nexus.billing.models.PlanObject

internal class ProfilePlanQueryLambda(
    private val plan: Ref.ObjectRef<PlanObject?>,
    private val profilePlanId: String
) : Lambda<Unit>(1), (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        plan.element = PlanObject.findBy(database, profilePlanId)
    }
}
