package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel

/**
 * Creates a suspend function to save channels.
 */
internal fun ChannelController.savedChannelsAction(
    channels: Array<PublicChannel>,
    reSync: Boolean
): suspend (SQLiteDatabase) -> List<ChannelObject> = { database ->
    saveChannels(database, channels, true, reSync)
}
