package nexus.chatui.widgets.mention

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import nexus.core.methods.publicmethods.PublicMessage

/**
 * Tappable span over one message entity (mention, role, hashtag, link, phone or e-mail). A tap on
 * the text is handed on as onClick(mention); colour and underline are set by the spans beside it.
 */
open class MentionSpan(val mention: PublicMessage.Entity) : ClickableSpan() {

    override fun onClick(widget: View) {
        onClick(mention)
    }

    open fun onClick(mention: PublicMessage.Entity) {}

    override fun updateDrawState(ds: TextPaint) {}
}
