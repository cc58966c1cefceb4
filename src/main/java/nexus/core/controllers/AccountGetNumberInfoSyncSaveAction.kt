/*
 * Saves the profile from an account info response and resumes a suspended coroutine with the saved
 * AccountObject.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject

internal class AccountGetNumberInfoSyncSaveAction(private val continuation: CancellableContinuation<AccountObject?>,
                                                  private val controller: AccountController,
                                                  private val response: AccountGetInfo.Response) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        // firstOrNull resumes the coroutine with null when saveProfiles returns nothing, instead
        // of throwing.
        continuation.resume(controller.saveProfiles(database, arrayOf(response.profile)).firstOrNull())
    }

}
