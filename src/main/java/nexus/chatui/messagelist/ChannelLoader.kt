/*
 * Resolves the channel through the fragment's view model, trying the channel id before the account
 * id, then initialises the fragment with it or finishes the fragment on null.
 */
package nexus.chatui.messagelist

import nexus.chat.models.ChannelObject

internal class ChannelLoader(
    private val channelId: String?,
    private val fragment: MessageListFragment,
    private val accountId: String?
) {

    suspend fun load() {
        // When both ids are null or empty, load returns without calling init or finish.
        val channel = when {
            !channelId.isNullOrEmpty() -> {
                fragment.viewModel.setupWithChannelId(channelId)
            }
            !accountId.isNullOrEmpty() -> {
                fragment.viewModel.setupWithAccountId(accountId)
            }
            else -> return
        }
        if (channel != null) {
            fragment.init(channel)
        } else {
            fragment.finish()
        }
    }
}
