package nexus.chatui.widgets.chat

import android.content.Context
import nexus.chatui.widgets.emoji.ui.EmojiEditText

/**
 * The app's input field: emojis are shown at the size set with setEmojiSize.
 */
open class ChatEditText(context: Context) : EmojiEditText(context)
