/*
 * Passes a received throwable to the emitter's onError, so the stream of account statuses ends
 * with that error.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import java.util.HashMap

import nexus.core.models.AccountObject

internal class SeenAccountsErrorConsumer(
    private val obs: ObservableEmitter<HashMap<AccountObject, Int>>
): Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        obs.onError(throwable)
    }
}
