/*
 * Turns a reaction click into a reaction on the given message in the fragment's current channel,
 * using the reaction helper from the fragment's activity.
 */
package nexus.chatui.messagelist

import nexus.chat.models.MessageObject
import nexus.chatui.bottomsheets.ReactionUtils

internal class ReactionClickHandler(
    private val fragment: MessageListFragment,
    private val message: MessageObject,
) : ReactionUtils.ReactionClickListener {
    override fun onReactionClick(emoji: String?) {
        ReactionUtils.getInstance(fragment.requireActivity())
            .addReaction(fragment.channel?.channelId!!, message, emoji)
    }
}
