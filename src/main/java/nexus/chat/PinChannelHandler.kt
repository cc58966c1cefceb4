/*
 * Sets or clears the pin on one locally stored channel inside a given SQLiteDatabase. The channel
 * is looked up by its local id, its isPinned flag is set and the row is written back. An Update
 * notification carrying the channel is then passed to channelUpdates. A missing channel or any
 * exception produces only a log line.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class PinChannelHandler(
    private val localChannelId: String,
    private val isPinned: Boolean,
    private val controller: ChannelController
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        try {
            val channelRow = ChannelObject
                .findBy(database, localChannelId)
                ?.also { channel ->
                    channel.isPinned = isPinned
                    channel.update(database)
                    controller.core.chatKit.channelUpdates.accept(
                        NotifyObject(NotifyType.Update, channel)
                    )
                }
            // channelRow is null only when findBy found nothing, since also returns its receiver
            // unchanged.
            if (channelRow == null) {
                Logger.log(
                    "requestPinChannel",
                    ChannelController.ChannelControllerError.ChannelNotFound.error.message.toString()
                )
            }
        } catch (exception: Exception) {
            // Any failure, including one thrown by update or by accept, is logged with the
            // ChannelNotFound message.
            Logger.log(
                "requestPinChannel",
                ChannelController.ChannelControllerError.ChannelNotFound.error.message.toString()
            )
        }
    }
}
