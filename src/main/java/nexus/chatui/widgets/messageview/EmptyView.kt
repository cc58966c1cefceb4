/*
 * Lays out no content; binding only asks the delegate for a seen acknowledgement.
 */
package nexus.chatui.widgets.messageview

import android.content.Context
import android.widget.LinearLayout
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage

class EmptyView(ctx : Context) : LinearLayout(ctx) {

    var ctx = ctx
    var delegate: MessageItemDelegate? = null

    fun bind(message: MessageObject, adapterPosition: Int) {
        // Compares enum declaration order, so any status declared before SEEN triggers the
        // request.
        if (message.status.ordinal < PublicMessage.MessageStatus.SEEN.ordinal)
            delegate?.needSendSeenAck(message)
    }
}
