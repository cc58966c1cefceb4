package nexus.chatui.widgets.emoji.ui

import android.text.Spannable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import nexus.chatui.widgets.emoji.Emoji
import nexus.chatui.widgets.emoji.EmojiCategory
import nexus.chatui.widgets.emoji.EmojiProvider

/**
 * Holds the installed emoji set. install must run once before getInstance.
 */
class EmojiManager private constructor(provider: EmojiProvider) {

    val categories: Array<EmojiCategory> = provider.categories

    private val emojiMap = HashMap<String, Emoji>()

    init {
        for (category in categories) {
            for (emoji in category.emojis) {
                emojiMap[emoji.unicode] = emoji
                emoji.variants.forEach { emojiMap[it.unicode] = it }
            }
        }
    }

    /**
     * The emoji the whole candidate is, or null when it is anything else.
     */
    fun findEmoji(candidate: CharSequence): Emoji? = emojiMap[candidate.toString()]

    private class EmojiSizeSpan(size: Int) : AbsoluteSizeSpan(size)

    companion object {
        private var instance: EmojiManager? = null

        @JvmStatic
        fun install(provider: EmojiProvider) {
            instance = EmojiManager(provider)
        }

        @JvmStatic
        fun getInstance(): EmojiManager =
            instance ?: throw IllegalStateException("Install an EmojiProvider through EmojiManager.install() first.")

        /**
         * Sets every emoji in the text to the given size in px, replacing the sizes set before. A
         * size of 0 or less leaves emojis at the text size.
         */
        @JvmStatic
        fun applyEmojiSize(text: Spannable, size: Int) {
            text.getSpans(0, text.length, EmojiSizeSpan::class.java).forEach { text.removeSpan(it) }
            if (size <= 0) return
            var i = 0
            while (i < text.length) {
                val cp = Character.codePointAt(text, i)
                if (!isEmoji(cp)) {
                    i += Character.charCount(cp)
                    continue
                }
                val start = i
                i += Character.charCount(cp)
                while (i < text.length) {
                    val next = Character.codePointAt(text, i)
                    if (!isEmoji(next) && !isJoiner(next)) break
                    i += Character.charCount(next)
                }
                text.setSpan(EmojiSizeSpan(size), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        private fun isEmoji(cp: Int) = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
                cp in 0x2B05..0x2B55 || cp in 0x1F1E6..0x1F1FF

        private fun isJoiner(cp: Int) = cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 || cp in 0xE0020..0xE007F
    }
}
