/*
 * Database action that looks up an account by username and writes the result, possibly null, into
 * a caller-owned holder for the caller to read after the action runs.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.core.models.AccountObject

internal class FindAccountByUsernameAction(
    private val account: Ref.ObjectRef<AccountObject?>,
    private val username: String
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        account.element = AccountObject.findByUsername(database, username)
    }

}
