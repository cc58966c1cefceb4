/*
 * Reads the most used accounts, up to limit, from the database and resumes the suspended caller
 * with them, leaving out deleted accounts and the current one.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlinx.coroutines.CancellableContinuation

import nexus.core.NCPCore
import nexus.core.models.AccountObject

internal class MostUsedAccountsLookup(
    private val limit: Int,
    private val continuation: CancellableContinuation<List<AccountObject>?>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) =
        continuation
            .resumeWith(
                Result.success(
                    value = AccountObject
                        .getMostUsedAccounts(
                            db = database,
                            limit = limit
                        )
                        .filter {
                            // Filtering runs after the limited query, so the list can be shorter
                            // than limit; the status must equal exactly "DELETED" to be dropped.
                            it.status != "DELETED"
                                && it.accountId != NCPCore.instance.currentAccount?.accountId
                        }
                )
            )
}
