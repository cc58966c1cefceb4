/*
 * Deletes every stored plan, then every plan description, from the given database, returning only
 * the result of the description deletion.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.models.DescriptionObject
import nexus.billing.models.PlanObject

internal object DeleteAllPlanData : Function1<SQLiteDatabase, Int?> {
    override fun invoke(database: SQLiteDatabase): Int? {
        // Clear all plans data.
        PlanObject.deleteAll(db = database)
        // Purge plan descriptions.
        return DescriptionObject.deleteAll(db = database)
    }
}
