package nexus.chatui.widgets.emoji.ui

import android.content.Context
import nexus.chatui.widgets.emoji.Emoji

/**
 * Remembers the skin tone last picked for each emoji, across app starts.
 */
class VariantEmojiManager(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * The form of this emoji last picked, or the emoji itself.
     */
    fun getVariant(desiredEmoji: Emoji): Emoji {
        val stored = preferences.getString(desiredEmoji.base.unicode, null) ?: return desiredEmoji
        return desiredEmoji.base.variants.firstOrNull { it.unicode == stored } ?: desiredEmoji
    }

    fun addVariant(newVariant: Emoji) {
        val base = newVariant.base
        if (!base.hasVariants) return
        val editor = preferences.edit()
        if (newVariant == base) editor.remove(base.unicode) else editor.putString(base.unicode, newVariant.unicode)
        editor.apply()
    }

    companion object {
        private const val PREFERENCE_NAME = "variant-emoji-manager"
    }
}
