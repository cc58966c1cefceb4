/*
 * Adds an emoji picked in the bottom emoji block as a reaction to one message in the fragment's
 * current channel.
 */
package nexus.chatui.messagelist

import nexus.chat.models.MessageObject
import nexus.chatui.bottomsheets.ReactionUtils
import nexus.chatui.widgets.emoji.BottomEmojiBlock
import nexus.chatui.widgets.emoji.Emoji

internal class BubbleEmojiListener(
    private val fragment: MessageListFragment,
    private val message: MessageObject,
) : BottomEmojiBlock.EmojiListener {

    override fun onEmojiSelected(emoji: Emoji) {
        // Without a channel id the pick is dropped silently and no reaction is sent.
        fragment.channel?.channelId?.let {
            fragment.requireActivity().apply {
                ReactionUtils.getInstance(this).addReaction(it, message, emoji.unicode)
            }
        }
    }
}
