/*
 * Rx error consumer that drops every throwable without logging or rethrowing.
 */
package nexus.wallet.ui

import io.reactivex.rxjava3.functions.Consumer

object OnCreateErrorIgnoreConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // ignore
    }
}
