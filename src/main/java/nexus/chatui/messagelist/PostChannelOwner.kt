/*
 * Publishes the given account as the view model's channel owner.
 */
package nexus.chatui.messagelist

import nexus.core.models.AccountObject

internal suspend fun MessageListViewModel.postChannelOwner(account: AccountObject) {
    channelOwner.postValue(account)
}
