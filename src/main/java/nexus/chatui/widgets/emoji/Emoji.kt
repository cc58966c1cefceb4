package nexus.chatui.widgets.emoji

/**
 * One emoji by its unicode text; skin-tone forms hang off the base emoji as variants.
 */
class Emoji(val unicode: String, val variants: List<Emoji> = emptyList()) {

    private var parent: Emoji? = null

    init {
        variants.forEach { it.parent = this }
    }

    /**
     * The form without skin tone; a base emoji is its own base.
     */
    val base: Emoji
        get() = parent?.base ?: this

    val hasVariants: Boolean
        get() = variants.isNotEmpty()

    override fun equals(other: Any?) = other is Emoji && other.unicode == unicode

    override fun hashCode() = unicode.hashCode()

    override fun toString() = unicode
}

/**
 * A page of the emoji keyboard: its emojis and its tab icon.
 */
interface EmojiCategory {
    val emojis: Array<Emoji>
    val icon: Int
}

interface EmojiProvider {
    val categories: Array<EmojiCategory>
}
