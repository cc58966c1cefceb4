/*
 * Deletes all CallObject records from the given database and returns deleteAll's nullable result
 * unchanged.
 */
package nexus.call

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.call.models.CallObject

internal object ReSyncDeleteAll:(SQLiteDatabase)->Int? {
    override fun invoke(db: SQLiteDatabase) : Int? {
        return CallObject.deleteAll(db)
    }

}
