package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.methods.chat.GetAllChannels
import nexus.chat.models.ChannelObject
import nexus.core.methods.ResponseModel

/**
 *  Saves the channels of a successful all-channels response into the database.
 */
internal fun ChannelController.saveAllChannels(
    database: SQLiteDatabase,
    channels: ResponseModel<GetAllChannels.Response>
): List<ChannelObject> {

    // A null result throws here, so only pass a response that carries a result.
    return saveChannels(
        database,
        channels.result!!.channels,
        true,
        false
    )
}
