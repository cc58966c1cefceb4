package nexus.chatui.widgets.emoji.ui

import android.content.Context
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import nexus.chatui.widgets.emoji.Emoji

/**
 * EditText that shows emojis at emojiSize px (0 keeps the text size) and takes emojis and
 * backspaces from the emoji keyboard.
 */
open class EmojiEditText(context: Context) : AppCompatEditText(context) {

    private var size = 0

    var emojiSize: Int
        get() = size
        @JvmName("emojiSize") set(value) = setEmojiSize(value)

    fun setEmojiSize(pixels: Int) = setEmojiSize(pixels, true)

    fun setEmojiSize(pixels: Int, shouldInvalidateText: Boolean) {
        size = pixels
        if (shouldInvalidateText) editableText?.let { EmojiManager.applyEmojiSize(it, size) }
    }

    fun setEmojiSizeRes(res: Int, shouldInvalidateText: Boolean = true) =
        setEmojiSize(resources.getDimensionPixelSize(res), shouldInvalidateText)

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Also runs from the TextView constructor, before size is set.
        if (size > 0) editableText?.let { EmojiManager.applyEmojiSize(it, size) }
    }

    /**
     * Puts the emoji in place of the selection.
     */
    fun input(emoji: Emoji) {
        val editable = text ?: return
        val start = maxOf(selectionStart, 0)
        val end = maxOf(selectionEnd, 0)
        editable.replace(minOf(start, end), maxOf(start, end), emoji.unicode)
    }

    fun backspace() {
        dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL))
    }
}
