/*
 * Posts a channel action notification, paired with its resolved account, to the view model's
 * channelAction.
 */
package nexus.chatui.messagelist

import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelMemberObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject

internal suspend fun MessageListViewModel.notifyChannelAction(params: ChannelActionNotify.Params) {
    val member = members[params.accountID] as ChannelMemberObject?
    val account = member?.account ?: NCPCore.getInstance().getAccount().getAccountByIdSync(params.accountID) ?: AccountObject(params.accountID)
    channelAction.postValue(
        Pair(account, params)
    )
}
