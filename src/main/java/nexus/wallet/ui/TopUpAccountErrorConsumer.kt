/*
 * Rx error consumer that logs each top-up error's string form at error level.
 */
package nexus.wallet.ui

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

object TopUpAccountErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("TAG", "onError: $e")
    }
}
