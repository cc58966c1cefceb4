/*
 * Function object that a database runner applies to a Selekt SQLiteDatabase. It saves the
 * response's channels through saveChannels with sync and notify set, and returns the resulting
 * channel list.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject

@Suppress("FunctionName")
internal class SaveChannelsTransaction(
    private val channelController: ChannelController,
    private val resp: GetChannel.Response
) : (SQLiteDatabase) -> List<ChannelObject> {

    override fun invoke(database: SQLiteDatabase): List<ChannelObject> {
        return channelController.saveChannels(database, resp.channels, sync = true, notify = true)
    }
}
