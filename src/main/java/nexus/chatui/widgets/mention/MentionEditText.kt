/*
 * Recolours the whole text after every edit and whenever a setting changes. colorize removes the
 * spans it added before, then marks every match of each enabled pattern. Mentions are always
 * marked, whatever the settings.
 */
package nexus.chatui.widgets.mention

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import nexus.chatui.widgets.emoji.ui.EmojiEditText
import java.util.regex.Pattern

/**
 * Input field that colours @mentions as they are typed, and #hashtags and links when those are
 * enabled. The colour spans are its own, so other spans in the text are left alone.
 */
open class MentionEditText(context: Context) : EmojiEditText(context) {

    private var hashtagEnabled = true
    private var hyperlinkEnabled = true
    private var mentionColor = Color.BLUE

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = colorize(s)
        })
    }

    fun setHashtagEnabled(enabled: Boolean) {
        hashtagEnabled = enabled
        // Recolours the current text at once instead of waiting for the next edit.
        text?.let { colorize(it) }
    }

    fun setHyperlinkEnabled(enabled: Boolean) {
        hyperlinkEnabled = enabled
        text?.let { colorize(it) }
    }

    fun setMentionColor(color: Int) {
        mentionColor = color
        text?.let { colorize(it) }
    }

    private fun colorize(s: Editable) {
        // Only SocialSpan instances are removed, and only this class creates them.
        s.getSpans(0, s.length, SocialSpan::class.java).forEach { s.removeSpan(it) }
        mark(s, MENTION)
        if (hashtagEnabled) mark(s, HASHTAG)
        if (hyperlinkEnabled) mark(s, Patterns.WEB_URL)
    }

    private fun mark(s: Editable, pattern: Pattern) {
        val matcher = pattern.matcher(s)
        while (matcher.find()) {
            // Every kind of match gets the same colour, mentionColor. Matches may overlap, for
            // example a link that contains @name.
            s.setSpan(SocialSpan(mentionColor), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private class SocialSpan(color: Int) : ForegroundColorSpan(color)

    companion object {
        private val MENTION = Pattern.compile("(?<!\\w)@\\w+")
        private val HASHTAG = Pattern.compile("(?<!\\w)#\\w+")
    }
}
