/*
 * Database callback that finds the stored account matching the given account's id and hands it
 * back through the shared reference holder.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Ref

import nexus.core.kit.Account
import nexus.core.models.AccountObject

internal class AccountCurrentAccountLookup(private val currentProfile: Ref.ObjectRef<AccountObject?>,
                                           private val account: Account
): (SQLiteDatabase) -> Unit {
	override fun invoke(database: SQLiteDatabase) {
		// Overwrites any earlier value, and the caller must check for a null result.
		currentProfile.element = AccountObject.findAccount(database,account.accountId)
	}

}
