/*
 * Passes a database to ApplicationObject.deleteAll and returns the Int it yields, as a function
 * object.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.passport.models.ApplicationObject

internal object ApplicationDeleteAll : (SQLiteDatabase) -> Int {

    override fun invoke(database: SQLiteDatabase): Int = ApplicationObject.deleteAll(database)

}
