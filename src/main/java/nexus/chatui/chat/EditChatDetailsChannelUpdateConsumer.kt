/*
 * Handles channel change notifications; when one matches the channel being edited, it asks the
 * activity to reload that channel through getChannel, and it ignores the rest.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject

// Reloads the channel when a change notification for it arrives.
class EditChatDetailsChannelUpdateConsumer(
    private val localChannelId: String,
    private val activity: EditChatDetailsActivity
): Consumer<NotifyObject<ChannelObject>> {
    override fun accept(me: NotifyObject<ChannelObject>) {
        if (me.value.id == localChannelId) {
            activity.getChannel(localChannelId)
        }
    }
}
