/*
 * Callback for a long press on an emoji, passing its view.
 */
package nexus.chatui.widgets.emoji.listeners

import android.view.View
import nexus.chatui.widgets.emoji.Emoji

fun interface OnEmojiLongClickListener {
    fun onEmojiLongClick(view: View, emoji: Emoji)
}
