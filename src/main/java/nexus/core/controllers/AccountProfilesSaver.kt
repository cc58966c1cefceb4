/*
 * A database task that stores the profiles from a GetProfile response and emits the result through
 * an RxJava emitter. The profiles array takes precedence, and a lone profile is wrapped in a
 * one-element array only when profiles is null. Saved accounts are appended to the caller's cache
 * list, which is then emitted once before the stream completes.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.ArrayList

import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject

internal class AccountProfilesSaver(
    private val resp: GetProfile.Response,
    private val cashedAccounts: ArrayList<AccountObject>,
    private val accountController: AccountController,
    private val obs: ObservableEmitter<ArrayList<AccountObject>>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        resp.profiles?.let {
            cashedAccounts.addAll(
                accountController.saveProfiles(
                    database, it
                )
            )
        } ?: run {
            if (resp.profile != null) {
                cashedAccounts.addAll(
                    accountController.saveProfiles(
                        database,
                        arrayOf(resp.profile!!)
                    )
                )
            }
        }
        // Emits even when neither field is set, so subscribers still receive the unchanged cache
        // and a completion signal.
        obs.onNext(cashedAccounts)
        obs.onComplete()
    }
}
