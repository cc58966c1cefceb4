package nexus.call.ui

import io.reactivex.rxjava3.functions.Consumer

/**
 * Rx error consumer that accepts any Throwable and discards it silently.
 */
object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored.
    }
}
