/*
 * Bridges a Consumer callback into an RxJava Observable: the list of account-to-reaction maps it
 * accepts is emitted as the single item, and the stream completes right after.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import java.util.ArrayList
import java.util.HashMap
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.models.AccountObject

internal class ReactionAccountsEmitter(
    private val emitter: ObservableEmitter<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>>
): Consumer<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>> {
    override fun accept(
            reactAccounts: ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>
    ) {
        emitter.onNext(reactAccounts)
        emitter.onComplete()
    }
}
