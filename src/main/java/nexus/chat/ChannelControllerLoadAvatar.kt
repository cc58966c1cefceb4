package nexus.chat

import nexus.core.controllers.file
import java.io.File
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import nexus.chat.models.ChannelObject
import nexus.core.util.Logger

/**
 * Emits each file the loader yields. Load errors go to logAvatarError; anything else thrown here
 * is only logged and ends the flow.
 */
internal fun ChannelController.loadAvatarFlow(
    channelObj: ChannelObject,
    thumb: Boolean
) = flow<File> {
    try {
        val channelId = channelObj.id
        core.file.loadAvatar(channelObj.remoteFileId, channelObj.localFileId, channelObj.localThumbId, thumb).catch { logAvatarError(it) }.collect {
            // Save the avatar only when the matching local id is not stored yet
            val isThumbMissing = thumb && channelObj.localThumbId.isNullOrEmpty()
            val shouldSave = isThumbMissing || (!thumb && channelObj.localFileId.isNullOrEmpty())

            if (shouldSave) {
                // Only the file name is passed on, not the full path of the file.
                saveAvatar(channelId, it.name, thumb)
            }

            emit(it)
        }
    } catch (ex: Exception) {
        Logger.log("ChannelController:loadAvatar", "$ex")
    }
}
