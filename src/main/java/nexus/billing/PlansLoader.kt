/*
 * Database callback that appends all plans for one language to a caller-owned list, returning true
 * only if any were added.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.models.PlanObject

internal class PlansLoader(
    private val list: ArrayList<PlanObject>,
    private val language: String
) : (SQLiteDatabase) -> Boolean {

    override fun invoke(database: SQLiteDatabase) = list.addAll(PlanObject.findAll(database, language))
}
