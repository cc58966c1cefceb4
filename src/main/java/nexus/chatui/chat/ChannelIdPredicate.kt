/*
 * Stream filter that passes only channel notifications for one fixed channel id.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Predicate
import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject

internal class ChannelIdPredicate(private val localChannelId: String) : Predicate<NotifyObject<ChannelObject>> {
    override fun test(channelObjectNotifyObject: NotifyObject<ChannelObject>): Boolean {
        // A notification passes when its wrapped channel's id equals the id given at construction.
        return channelObjectNotifyObject.value.id == localChannelId
    }
}
