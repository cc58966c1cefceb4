/*
 * Rx error consumer that prints each received Throwable's stack trace to standard error.
 */
package us.jalrelin.app.ui.settings.account

import io.reactivex.rxjava3.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
    }
}
