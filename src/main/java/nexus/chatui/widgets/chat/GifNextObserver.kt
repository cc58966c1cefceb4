package nexus.chatui.widgets.chat

import nexus.chat.methods.TenorResult
import nexus.core.util.UIObserver

class GifNextObserver(private val chatView: ChatEnterView) : UIObserver<TenorResult>() {
    override fun onNext(t: TenorResult) {
        chatView.emojiView?.setGifs(t.results, t.next)
    }

    /**
     * Clears gifProcess only on failure; onNext leaves it unchanged.
     */
    override fun onError(e: Throwable) {
        chatView.gifProcess = false
    }
}
