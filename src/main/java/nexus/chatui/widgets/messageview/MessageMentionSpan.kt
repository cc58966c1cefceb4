/*
 * Turns taps on a mention inside a message view into a delegate callback that carries the view's
 * current message and the tapped mention.
 */
package nexus.chatui.widgets.messageview

import android.view.View

import nexus.chatui.widgets.mention.MentionSpan
import nexus.core.methods.publicmethods.PublicMessage

class MessageMentionSpan internal constructor(
    mention: PublicMessage.Entity,
    @JvmField internal val messageView: MessageView
) : MentionSpan(mention) {

    override fun onClick(widget: View) {
        super.onClick(widget)
    }

    override fun onClick(mention: PublicMessage.Entity) {
        super.onClick(mention)
        // A tap that ends a long press is swallowed here, and the flag is reset so that the next
        // tap reaches the delegate.
        if (messageView.longClicked) {
            messageView.longClicked = false
        } else {
            val delegate = messageView.delegate
            delegate?.onMentionClick(messageView.currentMessage, mention)
        }
    }
}
