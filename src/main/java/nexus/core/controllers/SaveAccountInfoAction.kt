/*
 * Database action that saves the single profile from an account-info response. It then resumes the
 * suspended caller with the first saved account, or null if saveProfiles returns none.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject
import kotlin.coroutines.resume

internal class SaveAccountInfoAction(
    private val continuation: CancellableContinuation<AccountObject?>,
    private val accountController: AccountController,
    private val response: AccountGetInfo.Response
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        continuation.resume(
            accountController.saveProfiles(database, arrayOf(response.profile)).firstOrNull()
        )
    }

}
