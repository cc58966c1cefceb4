/*
 * Fills a message view's reply preview with the quoted text, the sender name and an optional
 * thumbnail loaded through Glide. The local MessageObject, when given, wins over the PublicMessage
 * for both text and thumbnail. String and drawable resources fill any value that is still missing.
 */
package nexus.chatui.widgets.messageview

import android.view.View
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.utils.GlideApp
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

internal fun MessageView.applyReplyMessageData(msg: MessageObject?, replyMessage: PublicMessage, owner: AccountObject?) {
        // A non-null msg whose fullText is null still falls through to the reply body and then to
        // the generic string.
        val text = msg?.fullText ?: replyMessage.body ?: context.getString(R.string.message)
        this.replyMessageText.setText(text)

        val replyMessageName = owner?.displayName ?: context.getString(R.string.user)
        this.replyMessageName.setText(replyMessageName)

        var img: Any?
        var type: Int? = replyMessage.type
        // Only image, video and GIF replies show a thumbnail. Any other type, null included, hides the view
        // and loads null.
        if (type != PublicMessage.MessageType.IMAGE) {
            if (type != PublicMessage.MessageType.VIDEO && type != PublicMessage.MessageType.GIF) {
                this.replyMessageImage.setVisibility(View.GONE)
                img = null
            } else if (type == PublicMessage.MessageType.VIDEO) {
                this.replyMessageImage.setVisibility(View.VISIBLE)
                img = msg?.localThumbUrl ?: R.drawable.video_placeholder
            } else {
                this.replyMessageImage.setVisibility(View.VISIBLE)
                img = msg?.localThumbUrl
                if (img == null) {
                    val gifThumbUrl = replyMessage.media?.gif?.externalThumbUrl
                    // For a GIF, the server thumbnail is tried after the local one and before the
                    // placeholder drawable.
                    img = gifThumbUrl ?: Integer.valueOf(R.drawable.placeholder)
                }
            }
        } else {
            this.replyMessageImage.setVisibility(View.VISIBLE)
            img = msg?.localThumbUrl ?: R.drawable.placeholder
        }

        val requestBuilder = GlideApp.with(this.activity)
        // The model passed to load can be a thumbnail value, a drawable id or null, so load takes
        // it untyped. The placeholder covers the image while it loads.
        requestBuilder.load(img)
            .placeholder(R.drawable.placeholder)
            .centerCrop()
            .into(this.replyMessageImage)
    }
