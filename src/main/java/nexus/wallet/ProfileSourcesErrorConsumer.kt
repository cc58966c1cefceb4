/*
 * RxJava error consumer for the profile sources request; it logs the failure and forwards it to
 * the list emitter.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import nexus.core.util.Logger
import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourcesErrorConsumer(
    private val emitter: ObservableEmitter<List<ProfileSourceObject>>
): Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logger.log("WalletController:requestProfileGetSources", error)
        // The check skips a disposed subscriber, whose errors RxJava would route to its global
        // handler.
        if (!emitter.isDisposed) emitter.onError(error)
    }
}
