/*
 * Logs a failed message-status send under the sendMessageStatus tag, as an Rx error handler.
 */
package nexus.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.core.util.Logger

internal object SendMessageStatusErrorConsumer : Consumer<Throwable> {

    override fun accept(err: Throwable) {
        Logger.log("sendMessageStatus", err.toString())
    }
}
