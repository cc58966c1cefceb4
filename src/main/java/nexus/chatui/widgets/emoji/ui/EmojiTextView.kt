package nexus.chatui.widgets.emoji.ui

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that shows emojis at emojiSize px; 0 keeps them at the text size.
 */
open class EmojiTextView(context: Context) : AppCompatTextView(context) {

    private var size = 0

    var emojiSize: Int
        get() = size
        @JvmName("emojiSize") set(value) = setEmojiSize(value)

    fun setEmojiSize(pixels: Int) = setEmojiSize(pixels, true)

    fun setEmojiSize(pixels: Int, shouldInvalidateText: Boolean) {
        size = pixels
        if (shouldInvalidateText) text = text
    }

    fun setEmojiSizeRes(res: Int, shouldInvalidateText: Boolean = true) =
        setEmojiSize(resources.getDimensionPixelSize(res), shouldInvalidateText)

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Runs from the TextView constructor too, before size is set.
        if (text.isNullOrEmpty() || size <= 0) return super.setText(text, type)
        val spannable = SpannableStringBuilder(text)
        EmojiManager.applyEmojiSize(spannable, size)
        super.setText(spannable, type)
    }
}
