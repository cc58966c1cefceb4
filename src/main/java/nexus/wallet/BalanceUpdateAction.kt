/*
 * Applies a fetched balance to the stored profile source on the database thread and then finishes
 * the observer. It looks the source up by id and copies balance and credit only where they differ.
 * Only if something changed does it write the row and announce it through walletController's
 * profileSourceUpdateEvent. It then emits the source once and completes.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject

/**
 *
 * <h2>BalanceUpdateAction</h2>
 *
 */
internal class BalanceUpdateAction(
    // Profile source id
    private val profileSourceId: String,
    // Observable emitter
    private val obs: ObservableEmitter<ProfileSourceObject>,
    // Response
    private val resp: ProfileSourceBalanceGet.Response,
    // Wallet controller
    private val walletController: WalletController
): (SQLiteDatabase) -> Unit {
    /**
     * Stores the received balance and credit and emits the profile source.
     */
    override fun invoke(database: SQLiteDatabase) {
        try {
            val profileSource = ProfileSourceObject.findBy(database, profileSourceId)
            profileSource?.let {
                // Example: a stored balance of 100 and credit of 0, with a response of 100 and 50,
                // sets only credit; flag becomes true and the row is written.
                var flag = false
                if (it.balance != resp.balance) {
                    it.balance = resp.balance
                    flag = true
                }
                if (it.credit != resp.credit) {
                    it.credit = resp.credit
                    flag = true
                }
                if (flag) {
                    // The row is written before the Update notification, so listeners see the
                    // stored values.
                    it.update(database)
                    walletController.profileSourceUpdateEvent.accept(NotifyObject(NotifyType.Update, it))
                }
                // The source is emitted whether or not anything changed, so the caller receives
                // its current values either way.
                obs.onNext(it)
                obs.onComplete()
            } ?: kotlin.run { obs.onError(Exception("ProfileSource not found")) }
        } catch (ex: Exception) {
            obs.onError(ex)
            Logger.log("WalletController:getBalance", ex)
        }
    }
}
