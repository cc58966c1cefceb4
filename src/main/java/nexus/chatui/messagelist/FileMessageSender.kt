/*
 * Sends each given file path or URL as its own file message to the channel. When a reply message
 * id is given, every message sent in that call replies to that same id.
 */
package nexus.chatui.messagelist

import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.utils.PhotoUtils
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage

internal class FileMessageSender(
    private val files: ArrayList<String>,
    private val channel: ChannelObject,
    private val replyMessageId: Long?
) {
    fun send() {
        files.forEach { fileUrl ->
            val cachedFile = PhotoUtils.generateMediaFile(fileUrl)
            // The media descriptor is built from the generated cached copy. It takes that copy's
            // name, MIME type and length converted to Int, and its first field is passed empty.
            val media = PublicMessage.MessageMedia.MediaFile(
                "",
                cachedFile.name,
                PhotoUtils.getFileMimeType(cachedFile),
                cachedFile.length().toInt()
            )
            getChatKit(NCPCore.getInstance()).message.addFileMessage(
                channel.id,
                cachedFile.absolutePath,
                null,
                media,
                replyMessageId = replyMessageId
            )
        }
    }
}
