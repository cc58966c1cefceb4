package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.util.Logger

// Stores the server-assigned id on the locally created channel, then sends queued offline messages.
internal class SetChannelIdSaveAction(private val localId:String, private val channelController: ChannelController, private val resp:CreateChannel.Response): Action<SQLiteDatabase> {

    override fun run(database:SQLiteDatabase) {
        try {
            // If no channel matches localId, nothing is updated, but offline messages are still
            // sent.
            val channelObj = ChannelObject.findBy(database,localId)
            channelObj?.run {
                val response = resp
                val controller = channelController
                channelId = response.id
                update(database)
                controller.saveChannels(database,arrayOf(response), remove = false, mayFreeze = true)
            }
            channelController.core.getChatKit().message.sendOfflineMessages()
        }catch (e:Exception){
            Logger.log("setChannelId",e)
        }
    }

}
