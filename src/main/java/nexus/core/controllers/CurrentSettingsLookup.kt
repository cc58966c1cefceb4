/*
 * Looks up the settings row for the given account and completes the emitter with it, or fails with
 * settingsNotFound when no row exists.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.kit.Account
import nexus.core.models.SettingsObject

internal class CurrentSettingsLookup(
    private val account: Account,
    private val emitter: ObservableEmitter<SettingsObject>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        SettingsObject.findBy(database, account.accountId)?.let {
            emitter.onNext(it)
            emitter.onComplete()
        } ?: emitter.onError(AccountController.AccountErrors.settingsNotFound.error)
    }
}
