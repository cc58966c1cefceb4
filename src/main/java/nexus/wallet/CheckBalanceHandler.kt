/*
 * Reads the active profile sources from the database and answers on a coroutine continuation
 * whether the primary one can cover an amount.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlinx.coroutines.CancellableContinuation
import nexus.wallet.models.ProfileSourceObject
import kotlin.coroutines.resume

/**
 *
 * <h2>CheckBalanceHandler</h2>
 *
 */
internal class CheckBalanceHandler(
    // Observer
    private val obs: CancellableContinuation<Boolean>,
    // Amount
    private val amount: Int
): (SQLiteDatabase) -> Unit {
    /**
     * Resumes with whether the primary source's balance covers the amount.
     */
    override fun invoke(database: SQLiteDatabase) {
        val sources = ProfileSourceObject.findAllActive(database)
        // Only the first active source of type primary counts, and with none the balance is taken
        // as 0. So an amount of 500 against a balance of 300 gives false, and an amount of 0 with
        // no primary source gives true.
        obs.resume(((sources.find { ps ->
            ps.type == "primary" })?.balance ?: 0) >= amount)
    }
}
