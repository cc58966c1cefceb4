/*
 * Database action object that delegates to AccountObject.clearTTLs and returns its nullable Int
 * unchanged.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.models.AccountObject

internal object ClearTtlsDatabaseAction : (SQLiteDatabase) -> Int? {
    override fun invoke(db: SQLiteDatabase): Int? {
        return AccountObject.clearTTLs(db)
    }

}
