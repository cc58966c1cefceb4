/*
 * Callback for a tap on an emoji, passing the tapped view.
 */
package nexus.chatui.widgets.emoji.listeners

import android.view.View
import nexus.chatui.widgets.emoji.Emoji

fun interface OnEmojiClickListener {
    fun onEmojiClick(view: View, emoji: Emoji)
}
