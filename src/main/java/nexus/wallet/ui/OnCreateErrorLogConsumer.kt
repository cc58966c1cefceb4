/*
 * Rx error consumer that logs each throwable's string form at error level.
 */
package nexus.wallet.ui

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

object OnCreateErrorLogConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("TAG", "onError: $error")
    }
}
