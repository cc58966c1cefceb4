package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.util.Logger

// Stores the server-assigned id on the locally created channel, then sends queued offline messages.
internal class SetChannelIdSaveAction(private val localId:String, private val channelController: ChannelController, private val resp:CreateChannel.Response): (SQLiteDatabase) -> Unit {

    override fun invoke(database:SQLiteDatabase) {
        try {
            // If no channel matches localId, nothing is updated, but offline messages are still
            // sent.
            val channelObj = ChannelObject.findBy(database,localId)
            channelObj?.run {
                val response = resp
                val controller = channelController
                channelId = response.id
                update(database)
                // Messages written while the channel had no id get it now, so they can be sent.
                MessageObject.findAllNullChannelIds(database, localId).forEach { it.channelId = response.id; it.update(database) }
                controller.saveChannels(database,arrayOf(response), sync = false, notify = true)
            }
            channelController.core.getChatKit().message.sendOfflineMessages()
        }catch (e:Exception){
            Logger.log("setChannelId",e)
        }
    }

}
