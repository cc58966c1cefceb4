/*
 * Handles a message bubble's context menu. Item taps map through the options list to a fragment
 * menu action. Emoji taps become reactions, either sent directly or chosen in a full emoji picker.
 */
package nexus.chatui.messagelist

import nexus.appui.utils.SelectMenuListener
import nexus.appui.utils.ViewUtils
import nexus.chat.models.MessageObject
import nexus.chatui.bottomsheets.ReactionUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.emoji.BottomEmojiBlock

internal class BubbleMenuListener(
    private val options: ArrayList<MessageListFragment.ContextMenuId>,
    private val fragment: MessageListFragment,
    private val message: MessageObject,
) : SelectMenuListener {
    override fun onItemClick(position: Int) {
        // Out-of-range positions are ignored, so options is never indexed past its bounds.
        if (position < 0 || position >= options.size) return
        fragment.messageMenuSelected(message, options[position])
    }

    override fun onEmojiClick(emoji: String?, selectOther: Boolean) {
        fragment.apply {
            // Emoji taps do nothing unless the core reports a connection.
            if (ChatUiUtils.isCoreConnected(requireActivity())) {
                if (selectOther) {
                    BottomEmojiBlock.getInstance(requireContext(), true)
                        .setListener(BubbleEmojiListener(this, message))
                        .show()

                    // After the picker is shown, the keyboard is hidden if the chat input has an
                    // edit text.
                    chatEnterView?.chatEditText?.let { editText ->
                        ViewUtils.hideSoftKeyboard(requireActivity(), editText)
                    }
                } else {
                    ReactionUtils.getInstance(requireActivity())
                        .addReaction(channel?.channelId!!, message, emoji)
                }
            }
        }
    }
}
