/*
 * Reads one page of stored transactions from the database and delivers it to the emitter as a
 * single list, then completes the emitter; any exception fails it instead.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.util.Logger
import nexus.wallet.models.TransactionObject

@Suppress("KotlinConstantConditions")
internal class TransactionFindAllAction(
    private val limit: Int,
    private val offset: Int,
    private val obs: ObservableEmitter<ArrayList<TransactionObject>>
) : (SQLiteDatabase) -> Unit
{
    override fun invoke(database: SQLiteDatabase)
    {
        try
        {
            val transactions = TransactionObject.findAll(database, limit, offset)
            // The list is sent even when it is empty, always before onComplete.
            obs.onNext(transactions)
            obs.onComplete()

        } catch (ex: Exception)
        {
            obs.onError(ex)
            Logger.log("WalletController:requestTransactionAll", ex.toString())
        }
    }
}
