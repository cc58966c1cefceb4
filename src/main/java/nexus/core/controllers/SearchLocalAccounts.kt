/*
 * Searches local accounts through AccountObject.findBySearch on the given SQLite database, and
 * turns any exception into a log entry and an empty result.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.models.AccountObject
import nexus.core.util.Logger

internal fun searchLocalAccounts(
    database: SQLiteDatabase,
    text: String,
    limit: Int,
    withContacts: Boolean
): List<AccountObject> =
    try {
        AccountObject.findBySearch(
            database,
            text,
            limit,
            withContacts
        )
    } catch (ex: Exception) {
        Logger.log(
            "searchLocalAccounts",
            ex.toString(),
            false
        )

        // An empty list here looks the same to callers as a search that matched nothing.
        emptyList()
    }
