/*
 * Pairs each reaction in a fetched response with its matching account, producing a list of
 * one-entry maps in the response's reaction order.
 */
package nexus.chat

import io.reactivex.rxjava3.functions.Function
import java.util.ArrayList
import java.util.HashMap
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.models.AccountObject

internal class ReactionAccountsMapper(
    private val resp: GetMessageReactions.Response
):
    Function<ArrayList<AccountObject>,
    ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>> {
    override fun apply(
            accounts: ArrayList<AccountObject>
    ): ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>> {
        val arr = ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>()
        for (react in resp.reactions) {
            // A linear search runs for each reaction, and if two accounts share an id, the first
            // one wins.
            val acc = accounts.firstOrNull {
                    account ->
                account.accountId == react.accountID
            }
            // Reactions with no matching account are dropped; e.g. reactions from ids 5 and 9 with
            // only account 5 loaded yield one map.
            if (acc != null) {
                val map = HashMap<AccountObject, GetMessageReactions.Reaction>()
                map[acc] = react
                arr.add(map)
            }
        }
        return arr
    }
}
