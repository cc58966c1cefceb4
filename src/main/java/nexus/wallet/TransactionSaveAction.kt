/*
 * Saves the transactions from a TransactionGetAll response through controller.saveTransaction,
 * then emits the returned list once and completes the emitter.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.models.TransactionObject

class TransactionSaveAction(
    private val controller: WalletController,
    private val resp: TransactionGetAll.Response,
    private val obs: ObservableEmitter<ArrayList<TransactionObject>>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // An exception here skips both emitter calls.
        val tran = controller.saveTransaction(resp.transactions)
        obs.onNext(tran)
        obs.onComplete()
    }
}
