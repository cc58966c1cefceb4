/*
 * Inserts or updates one profile plan as a PlanObject inside a database call. It reports back
 * through two Ref holders: savedPlan receives the stored object, and update is set to false only
 * when a new row was inserted.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import kotlin.jvm.internal.Ref

internal class SaveProfilePlanDatabaseAction(
    private val savedPlan: Ref.ObjectRef<PlanObject>,
    private val profilePlan: ProfilePlan,
    private val info: PlanInfo,
    private val language: String,
    private val update: Ref.BooleanRef
) : (SQLiteDatabase) -> Unit {

    // Updates the stored plan, or inserts a new one and clears the update flag.
    override fun invoke(database: SQLiteDatabase) {
        (PlanObject.findBy(
            db = database, id = profilePlan.id
        )?.apply {
            // An existing row keeps its original language; only plan and planInfo change.
            plan = profilePlan
            this.planInfo = info
            update(db = database)
        } ?: PlanObject(
            id = profilePlan.id, language = language, plan = profilePlan, planInfo = info
        ).apply {
            insert(db = database)
            update.element = false
        }).let {
            // Example: if the plan id is found, savedPlan gets the updated row and update keeps
            // the caller's value.
            savedPlan.element = it
        }
    }
}
