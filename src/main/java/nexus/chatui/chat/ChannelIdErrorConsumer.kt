/*
 * Error handler that discards every Throwable it receives.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer

internal class ChannelIdErrorConsumer private constructor() : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // ignored
    }

    companion object {
        /**
         * The constructor is private, so this one shared instance is the only way to obtain it.
         */
        val INSTANCE = ChannelIdErrorConsumer()
    }
}
