/*
 * Reports through a coroutine continuation whether any profile source in the list has a charge or
 * debit capability.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CancellableContinuation
import nexus.wallet.models.ProfileSourceObject
import kotlin.coroutines.resume

/**
 *
 * <h2>CanTransferMoneyConsumer</h2><br></br>
 *
 */
internal class CanTransferMoneyConsumer(
    // Observer
    private val obs: CancellableContinuation<Boolean>
): Consumer<List<ProfileSourceObject>> {
    /**
     * Resumes with true when any profile source can charge or debit.
     */
    override fun accept(profiles: List<ProfileSourceObject>) {
        // An empty list, or one in which no source has either capability, resumes with false. The
        // continuation must not have been resumed already.
        obs.resume(profiles.firstOrNull { ps ->
            ps.source.capabilities.contains("charge") ||
                    ps.source.capabilities.contains("debit") } != null)
    }
}
