/*
 * Builds every category eagerly when the provider is created. Each code point of a category's
 * inclusive ranges becomes one Emoji, in range order, and the flag category is generated from the
 * platform's list of country codes.
 */
package nexus.chatui.widgets.emoji

import java.util.Locale
import nexus.chatui.R

/**
 * The emoji set in the iOS category order. Emojis are drawn as text; each category is listed as
 * code point ranges, people and hands with their five skin tones, flags from the country codes.
 */
class IosEmojiProvider : EmojiProvider {

    /**
     * The order of this array is the order of the tabs and pages in EmojiPopup, which come after
     * its recent page.
     */
    override val categories: Array<EmojiCategory> = arrayOf(
        category(R.drawable.emoji_ios_category_smileysandpeople,
            0x1F600..0x1F64F, 0x1F910..0x1F92F, 0x1F970..0x1F976, 0x1F44A..0x1F450, 0x1F466..0x1F469, 0x270A..0x270D),
        category(R.drawable.emoji_ios_category_animalsandnature, 0x1F400..0x1F43F, 0x1F330..0x1F344, 0x1F980..0x1F997),
        category(R.drawable.emoji_ios_category_foodanddrink, 0x1F345..0x1F37F, 0x1F950..0x1F96F),
        category(R.drawable.emoji_ios_category_activities, 0x1F380..0x1F393, 0x1F3A0..0x1F3C2, 0x26BD..0x26BE, 0x1F3CF..0x1F3D3),
        category(R.drawable.emoji_ios_category_travelandplaces, 0x1F680..0x1F6C5, 0x1F5FA..0x1F5FF),
        category(R.drawable.emoji_ios_category_objects, 0x1F4A1..0x1F4FC, 0x1F526..0x1F53D),
        category(R.drawable.emoji_ios_category_symbols, 0x2764..0x2764, 0x1F493..0x1F49F, 0x2648..0x2653, 0x1F500..0x1F525),
        object : EmojiCategory {
            override val icon = R.drawable.emoji_ios_category_flags
            // Each letter maps to 0x1F1E6 plus its offset from 'A'. For example, 'F' becomes
            // 0x1F1EB and 'R' becomes 0x1F1F7, and the two are joined into one string.
            override val emojis = Locale.getISOCountries().map { code ->
                Emoji(code.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString(""))
            }.toTypedArray()
        }
    )

    /**
     * Ranges are inclusive, so 0x2764..0x2764 yields exactly one emoji.
     */
    private fun category(icon: Int, vararg ranges: IntRange): EmojiCategory {
        val emojis = ranges.flatMap { range ->
            range.map { cp ->
                val text = String(Character.toChars(cp))
                // Each variant appends one of the five code points 0x1F3FB..0x1F3FF to the base
                // text.
                if (cp in SKIN_TONED) Emoji(text, (0x1F3FB..0x1F3FF).map { Emoji(text + String(Character.toChars(it))) })
                else Emoji(text)
            }
        }.toTypedArray()
        return object : EmojiCategory {
            override val emojis = emojis
            override val icon = icon
        }
    }

    companion object {
        /**
         * Overlaps the first smileys range, so those smileys also get variants.
         */
        private val SKIN_TONED = (0x1F44A..0x1F450) + (0x1F466..0x1F469) + (0x1F645..0x1F64F) + (0x270A..0x270D)
    }
}
