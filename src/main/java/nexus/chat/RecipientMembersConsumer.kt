/*
 * Given a list of accounts, maps each recipient in the response to a new ChannelMemberObject and
 * emits the whole list once before completing. Each member gets a random UUID as its id, plus the
 * recipient's account id and role.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.chat.models.ChannelMemberObject
import nexus.core.models.AccountObject
import java.util.UUID

@Suppress("FunctionName")
internal class RecipientMembersConsumer(
    private val resp: GetRecipientsOfChannel.Response,
    private val emitter: ObservableEmitter<List<ChannelMemberObject>>
) : Consumer<ArrayList<AccountObject>> {

    override fun accept(accounts: ArrayList<AccountObject>) {
        emitter.onNext(resp.recipients.map { rec ->
            ChannelMemberObject(UUID.randomUUID().toString()).apply {
                accountId = rec.accountID
                // Takes the first account whose id matches, otherwise a new AccountObject holding
                // only that id. For recipients A and B with accounts [A], B gets AccountObject(B).
                account = accounts.firstOrNull { it.accountId == rec.accountID } ?: AccountObject(rec.accountID)
                role = rec.role
            }
        })
        emitter.onComplete()
    }
}
