package nexus.chatui.widgets.chat

import nexus.chat.methods.TenorResult
import nexus.core.util.UIObserver

class GifNextObserver(private val chatView: ChatEnterView) : UIObserver<TenorResult>() {
    /**
     * Each answer, page or failure, clears gifProcess so the next page can be asked for.
     */
    override fun onNext(t: TenorResult) {
        chatView.gifProcess = false
        chatView.emojiView?.setGifs(t.results, t.next)
    }

    override fun onError(e: Throwable) {
        chatView.gifProcess = false
    }
}
