/*
 * Sends a contact card as a message to a channel. It first looks the channel up by its string id,
 * then posts using that channel's id; if no channel is found, nothing is sent.
 */
package nexus.chatui.contactdetails

import nexus.chat.getChatKit
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage

internal class AddContactMessageTask(
    private val channelId: String,
    private val media: PublicMessage.MessageMedia.MediaContact
) {

    suspend fun addContact() {
        getChatKit(NCPCore.instance).channel.getByChannelIdSync(channelId)?.let {
            getChatKit(
                NCPCore.instance
            ).message.addContactMessage(it.id, media)
        }
    }
}
