/*
 * Clears the local profile, source, description and transaction tables, then refetches sources in
 * the current language. The deletions run before the request, so if it fails the tables stay empty
 * and the error is only logged. The returned subscription is also kept in controller.bag.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.addTo

import nexus.core.NCPCore
import nexus.wallet.models.DescriptionObject
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject

internal class ReSyncAction(private val controller: WalletController) : (SQLiteDatabase) -> Disposable {

    override fun invoke(db: SQLiteDatabase): Disposable {
        ProfileObject.deleteAll(db)
        ProfileSourceObject.deleteAll(db)
        DescriptionObject.deleteAll(db)
        TransactionObject.deleteAll(db)
        return controller.requestProfileGetSources(NCPCore.currentLanguage).subscribe(
                ReSyncSuccessHandler,
                ReSyncErrorHandler
        ).addTo(controller.bag)
    }
}
