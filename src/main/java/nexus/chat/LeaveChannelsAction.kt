/*
 * Leaves each listed local channel as a database callback: channels with a server id get a leave
 * request, are deleted and announced as deleted, while those without one are deleted locally
 * together.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * Implements a function of the database, so callers run it by passing an SQLiteDatabase.
 */
internal class LeaveChannelsAction(
    private val localChannelIds: ArrayList<String>,
    private val channelController: ChannelController
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val nonExistingChannelIds = arrayListOf<String>()

        for (id in localChannelIds) {
            // Ids with no matching row are skipped and neither requested nor deleted.
            val channel = ChannelObject.findBy(database, id) ?: continue
            val channelId = channel.channelId
            if (channelId == null) {
                // Channel was never created on the server, so it is only removed locally
                nonExistingChannelIds.add(id)
                continue
            }

            val request = LeaveRecipientFromChannel(LeaveRecipientFromChannel.Params(id = channelId))
            channelController.core.network.request(request) { }
            channel.delete(database)
            getChatKit(channelController.core).channelUpdates.accept(NotifyObject(NotifyType.Delete, channel))
        }

        if (nonExistingChannelIds.isNotEmpty()) {
            // All unsent channels are handed over as one array in a single call.
            channelController.deleteChannelLocal(nonExistingChannelIds.toTypedArray())
        }

        // Runs once after every id is handled, even if none was removed.
        getChatKit(channelController.core).message.calculateUnreadMessages()
    }
}
