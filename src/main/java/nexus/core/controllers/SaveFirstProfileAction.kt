/*
 * Database action that saves one public profile and emits the resulting account to an RxJava
 * observer. When saveProfiles yields nothing, it emits neither an item nor an error.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

internal class SaveFirstProfileAction(
    private val accountController: AccountController,
    private val profile: PublicProfile,
    private val observer: ObservableEmitter<AccountObject>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        accountController.saveProfiles(database, arrayOf(profile)).firstOrNull()?.let {
            observer.onNext(it)
        }
    }

}
