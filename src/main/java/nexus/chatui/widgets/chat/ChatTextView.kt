package nexus.chatui.widgets.chat

import android.content.Context
import nexus.chatui.widgets.emoji.ui.EmojiTextView

/**
 * The app's text view: emojis are shown at the size set with setEmojiSize.
 */
open class ChatTextView(context: Context) : EmojiTextView(context)
