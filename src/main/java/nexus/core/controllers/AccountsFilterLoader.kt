/*
 * Loads from the database only the requested accounts missing from the cache, appends them, and
 * returns whether the list changed.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.models.AccountObject

internal class AccountsFilterLoader(
    private val cashedAccounts: ArrayList<AccountObject>,
    private val accountIds: Array<String>
) : (SQLiteDatabase) -> Boolean {
    override fun invoke(database: SQLiteDatabase): Boolean {
        // Already cached ids are skipped; for example, with ids a and b and a cached, only b is
        // queried.
        val filtered = accountIds.filter {
                accountId ->
            cashedAccounts.find {
                    it.accountId == accountId
                } == null
        }.toTypedArray()
        return cashedAccounts.addAll(
            AccountObject.findAll(
                database,
                filtered
            ).toList()
        )
    }
}
