/*
 * Database callback that saves a single public profile through the account controller and reports
 * the outcome to an Rx emitter. The first saved account is emitted and the stream completes;
 * otherwise the stream fails with the not-found error.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

internal class AccountCurrentAccountSave(private val accountController: AccountController,
																				private val pro: PublicProfile,
																				private val obs: ObservableEmitter<AccountObject>):
(SQLiteDatabase)-> Unit {
	override fun invoke(database: SQLiteDatabase) {
		accountController.saveProfiles(database,arrayOf(pro)).firstOrNull()?.let {
			obs.onNext(it)
			obs.onComplete()
			// Returning here keeps the not-found error below from firing after completion.
			return
		}

		// Reached when saving yields no account, such as when the result array is empty.
		obs.onError(AccountController.AccountErrors.accountNotFound.error)
	}
}
