package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer

// Errors from the channel notification stream are ignored.
class EditChatDetailsChannelUpdateErrorConsumer: Consumer<Throwable> {
    /**
     * Having this handler stops RxJava sending stream errors to its global handler.
     */
    override fun accept(it: Throwable) {
    }
}
