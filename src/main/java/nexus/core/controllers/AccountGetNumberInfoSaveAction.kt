/*
 * Saves one account info profile, emits the AccountObject that comes back, and then completes the
 * stream.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject

internal class AccountGetNumberInfoSaveAction(private val controller: AccountController,
                                              private val resp: AccountGetInfo.Response,
                                              private val emitter: ObservableEmitter<AccountObject>) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        // first() throws if saveProfiles returns nothing; one input profile gives one onNext,
        // followed by onComplete.
        controller.saveProfiles(database, arrayOf(resp.profile)).first().also {
            emitter.onNext(it)
            emitter.onComplete()
        }
    }

}
