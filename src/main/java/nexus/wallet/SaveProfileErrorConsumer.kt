/*
 * Error consumer that discards every throwable it receives without logging.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer

internal object SaveProfileErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) {}
}
