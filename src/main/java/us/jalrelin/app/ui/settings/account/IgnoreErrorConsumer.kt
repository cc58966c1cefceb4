/*
 * Rx error consumer that receives any Throwable and does nothing with it.
 */
package us.jalrelin.app.ui.settings.account

import io.reactivex.rxjava3.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are deliberately ignored.
    }
}
