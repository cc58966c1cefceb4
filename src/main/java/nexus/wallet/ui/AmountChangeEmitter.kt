/*
 * Bridges CurrencyEditText amount changes into an RxJava stream by passing each new text to the
 * wrapped emitter's onNext.
 */
package nexus.wallet.ui

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.wallet.ui.views.CurrencyEditText

class AmountChangeEmitter(
    private val subscriber: ObservableEmitter<String>
) : CurrencyEditText.AmountChangeListener {

    override fun amountChanged(text: String) {
        subscriber.onNext(text)
    }
}
