/*
 * Database action that looks up an account by id and returns it through a caller-owned holder,
 * caching any hit in the controller.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.core.models.AccountObject

internal class FindAccountByIdAction(
    private val accountObj: Ref.ObjectRef<AccountObject?>,
    private val accountId: String,
    private val accountController: AccountController
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        // apply yields the account itself, so the holder receives it; on a miss the holder becomes
        // null and the cache is left unchanged.
        accountObj.element = AccountObject.findBy(database, accountId)?.apply {
            accountController.cachedAccounts[accountId] =
                AccountController.CacheAccount(this)
        }
    }

}
