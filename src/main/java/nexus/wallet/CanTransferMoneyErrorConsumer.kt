/*
 * Error counterpart of CanTransferMoneyConsumer that turns any failure into false, so the
 * suspended caller never receives an exception.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 *
 * <h2>CanTransferMoneyErrorConsumer</h2><br></br>
 *
 */
internal class CanTransferMoneyErrorConsumer(
    // Observer
    private val obs: CancellableContinuation<Boolean>
): Consumer<Throwable> {
    /**
     * Resumes with false on any error.
     */
    override fun accept(error: Throwable) {
        obs.resume(false)
    }
}
