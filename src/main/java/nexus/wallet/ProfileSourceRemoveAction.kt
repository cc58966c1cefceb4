/*
 * Writes the database changes for a profile source removal that the server accepted, then emits
 * the server's response to the waiting observer. It drops the source id from the current account's
 * ProfileObject and sets the ProfileSourceObject's state to "removed". Each stored change is also
 * published on the wallet controller's relays, and the source change is sent as a Delete
 * notification. Any exception is logged and delivered to obs as an error.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.kit.Account
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourceRemoveAction(
    private val currentAccount: Account,
    private val profileSource: String,
    private val obs: ObservableEmitter<Intent>,
    private val resp: IntentProfileSourceRemove.Response,
    private val walletController: WalletController) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        try {
            // Drop the source from the account's profile
            val profileObject = ProfileObject.findBy(db, currentAccount.accountId)
            profileObject?.also {
                // MutableList.remove drops only the first matching entry, and an id that is not
                // present leaves the array unchanged.
                it.sources = it.sources.toMutableList().apply { remove(profileSource) }.toTypedArray()
                it.update(db)
                walletController.profileUpdateEvent.accept(it)
            }
            // Mark the source itself as removed
            val profileSourceObject = ProfileSourceObject.findBy(db, profileSource)
            profileSourceObject?.also {
                it.state = "removed"
                it.update(db)
                walletController.profileSourceUpdateEvent.accept(NotifyObject(NotifyType.Delete, it))
            }
            // The response is emitted even if neither row was found.
            obs.onNext(resp)
            obs.onComplete()
        } catch (e: Exception) {
            Logger.log("WalletController:requestRemoveProfileSource", e)
            obs.onError(e)
        }
    }
}
