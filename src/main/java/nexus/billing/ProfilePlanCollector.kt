/*
 * Fills the caller's forUpdate list in place with the profile plans that need saving, checking
 * them against stored PlanObject rows through the given database. In forced mode it takes every
 * plan and deletes all stored plans as well.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.GetProfile
import nexus.billing.models.PlanObject

internal class ProfilePlanCollector(
    private val force: Boolean,
    private val forUpdate: ArrayList<ProfilePlan>,
    private val profile: GetProfile.Response
) : (SQLiteDatabase) -> Any? {

    // Forced: all plans are reloaded and the stored ones deleted; otherwise only plans not stored yet.
    override fun invoke(database: SQLiteDatabase): Any? =
        if (force) {
            forUpdate.addAll(profile.plans)
            // In this branch invoke returns whatever deleteAll returns; the other branch returns
            // Unit.
            PlanObject.deleteAll(db = database)
        } else {
            // Each plan is looked up only among rows already in the database, so duplicate unsaved
            // ids in profile.plans are all added.
            profile.plans.forEach { plan ->
                if (PlanObject.findBy(db = database, id = plan.id) == null) {
                    forUpdate.add(plan)
                }
            }
        }
}
