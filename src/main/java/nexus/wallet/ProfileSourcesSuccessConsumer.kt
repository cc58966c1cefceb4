/*
 * RxJava success consumer that emits the sources list as a single item, then completes.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourcesSuccessConsumer(
    private val emitter: ObservableEmitter<List<ProfileSourceObject>>
): Consumer<List<ProfileSourceObject>> {
    override fun accept(sources: List<ProfileSourceObject>) {
        emitter.onNext(sources)
        // After completion, the emitter ignores any later onNext.
        emitter.onComplete()
    }
}
