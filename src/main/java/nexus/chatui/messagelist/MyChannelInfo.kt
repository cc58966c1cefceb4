/*
 * Emits the current account's member record from the updated channel; throws if there is no
 * current account.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore

internal suspend fun LiveDataScope<ChannelMemberObject?>.myChannelInfo(updatedChannel: ChannelObject) {
    emit(updatedChannel.getMember(NCPCore.getInstance().getCurrentAccount()!!.accountId))
}
