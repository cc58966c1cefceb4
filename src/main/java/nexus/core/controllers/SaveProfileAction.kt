/*
 * Database action that stores one profile through AccountController.saveProfiles and reports the
 * outcome on the emitter.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

internal class SaveProfileAction constructor(
    private val controller: AccountController,
    private val profile: PublicProfile,
    private val emitter: ObservableEmitter<AccountObject>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The profile is wrapped in a one-element array and only the first returned account is
        // used. onNext followed by onComplete gives a single-item stream, and an empty result
        // fails with accountNotFound.
        controller.saveProfiles(db, arrayOf(profile)).firstOrNull()
            .also { account ->
                if (account != null) {
                    emitter.onNext(account)
                    emitter.onComplete()
                } else {
                    emitter.onError(AccountController.AccountErrors.accountNotFound.error)
                }
            }
    }

}
