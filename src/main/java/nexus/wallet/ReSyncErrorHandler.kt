/*
 * Logs a resync failure. Because it acts as the subscriber's error handler, the error does not go
 * unhandled.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer

import nexus.core.util.Logger

internal object ReSyncErrorHandler : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        Logger.log("WalletController:reSync", error)
    }
}
