/*
 * Syncs a batch of Transaction records into local TransactionObject rows, using the database
 * handle passed to invoke. Each record is looked up by id. A match has its fields overwritten and
 * is updated; otherwise a new object is filled the same way and inserted. Each object that was
 * updated or inserted is appended to the caller-owned newTransactions list, which serves as the
 * action's output.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.util.Logger
import nexus.wallet.common.Transaction
import nexus.wallet.models.TransactionObject

// Updates stored transactions or inserts missing ones, collecting the results in newTransactions
internal class SaveTransactionAction(
    private val transactions: Array<Transaction>,
    private val newTransactions: ArrayList<TransactionObject>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // Records are processed in array order, and an empty array writes nothing and leaves
        // newTransactions unchanged.
        for (transactionDetails in transactions) {
            // The try wraps each record on its own, so a failing lookup, update or insert is
            // logged and skipped while the remaining records are still saved.
            try {
                TransactionObject.findBy(database, transactionDetails.id).let { localTransaction ->
                    val transaction = if (localTransaction != null) {
                        // Every field except id is copied before update, so the row is written
                        // with the incoming values, and id stays the lookup key.
                        localTransaction.state = transactionDetails.state
                        localTransaction.category = transactionDetails.category
                        localTransaction.amount = transactionDetails.amount
                        localTransaction.currency = transactionDetails.currency
                        localTransaction.refunds = transactionDetails.refunds
                        localTransaction.conversions = transactionDetails.conversions
                        localTransaction.fees = transactionDetails.fees
                        localTransaction.disputes = transactionDetails.disputes
                        localTransaction.description = transactionDetails.description
                        localTransaction.note = transactionDetails.note
                        localTransaction.createdAt = transactionDetails.createdAt
                        localTransaction.completedAt = transactionDetails.completedAt
                        localTransaction.refundedAt = transactionDetails.refundedAt
                        localTransaction.disputedAt = transactionDetails.disputedAt
                        localTransaction.revertedAt = transactionDetails.revertedAt
                        localTransaction.update(database)
                        localTransaction
                    } else {
                        // The id goes in through the constructor, and the other fields are set
                        // afterwards in the same order as in the update branch.
                        val newTransaction = TransactionObject(transactionDetails.id)
                        newTransaction.state = transactionDetails.state
                        newTransaction.category = transactionDetails.category
                        newTransaction.amount = transactionDetails.amount
                        newTransaction.currency = transactionDetails.currency
                        newTransaction.refunds = transactionDetails.refunds
                        newTransaction.conversions = transactionDetails.conversions
                        newTransaction.fees = transactionDetails.fees
                        newTransaction.disputes = transactionDetails.disputes
                        newTransaction.description = transactionDetails.description
                        newTransaction.note = transactionDetails.note
                        newTransaction.createdAt = transactionDetails.createdAt
                        newTransaction.completedAt = transactionDetails.completedAt
                        newTransaction.refundedAt = transactionDetails.refundedAt
                        newTransaction.disputedAt = transactionDetails.disputedAt
                        newTransaction.revertedAt = transactionDetails.revertedAt
                        newTransaction.insert(database)
                        newTransaction
                    }
                    // This runs only after update or insert returns. If either throws, the object
                    // is not added, although an existing object already holds the new field values
                    // in memory.
                    newTransactions.add(transaction)
                }
            } catch (ex: Exception) {
                Logger.log("WalletController:saveTransaction", ex.toString())
            }
        }
    }
}
