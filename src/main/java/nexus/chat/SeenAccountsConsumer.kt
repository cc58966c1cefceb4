/*
 * For each returned account, finds the entry in the response's accountIds with the same id and
 * records that status in the map. Accounts with no match are left out.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import java.util.ArrayList
import java.util.HashMap

import nexus.chat.methods.message.GetMessageStatus
import nexus.core.models.AccountObject

internal class SeenAccountsConsumer(
    private val resp: GetMessageStatus.Response,
    private val obs: ObservableEmitter<HashMap<AccountObject, Int>>,
    private val accounts: HashMap<AccountObject, Int>
): Consumer<ArrayList<AccountObject>> {
    override fun accept(result: ArrayList<AccountObject>) {
        result.forEach { account ->
            resp.accountIds.find {
                it.accountID == account.accountId
            }?.let {
                accounts[account] = it.status
            }
        }
        // The map passed in is emitted once, including any entries it already held, and the stream
        // then completes.
        obs.onNext(accounts)
        obs.onComplete()
    }
}
