/*
 * Callback that takes a possibly null channel member and does nothing.
 */
package nexus.chatui.messagelist

import nexus.chat.models.ChannelMemberObject

internal object ChannelMemberCallback : (ChannelMemberObject?) -> Unit {
    override fun invoke(p1: ChannelMemberObject?) = Unit
}
