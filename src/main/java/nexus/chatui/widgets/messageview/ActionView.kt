/*
 * Stacks a centred date label and an unread-messages banner above a BaseActionView. Binding, the
 * delegate and message queries are all forwarded to that inner view. Both labels start GONE and
 * are public fields, so their visibility and text are left to outside code.
 */
package nexus.chatui.widgets.messageview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils

class ActionView(context: Context) : LinearLayout(context) {

    private val actionView = BaseActionView(context)
    val dateTv = TextView(context)
    val unreadMsgTv = TextView(context)

    init {

        val p5 = Theme.dp(5f)

        orientation = LinearLayout.VERTICAL
        layoutParams = ViewUtils.linearMatchWrap()
        val dataLyt = LinearLayout(context)
        dataLyt.orientation = LinearLayout.VERTICAL
        dataLyt.gravity = Gravity.CENTER
        // The id goes on the container, not on unreadMsgTv, so a lookup by this id returns the
        // whole date and banner group.
        dataLyt.id = R.id.unread_messages_id
        addView(dataLyt, ViewUtils.linearMatchWrap())

        addView(actionView, ViewUtils.linearMatchWrap())

        dateTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        dateTv.setPadding(p5, 0, p5, Theme.dp(1f))
        dateTv.visibility = View.GONE
        dateTv.gravity = Gravity.CENTER
        // Follows the shared message text size, kept one unit smaller.
        dateTv.textSize = ChatUiUtils.getMsgTextSize() - 1f
        dateTv.typeface = Theme.font_2
        dataLyt.addView(dateTv, ViewUtils.linearWrapWrap())

        unreadMsgTv.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        unreadMsgTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        unreadMsgTv.setPadding(p5, Theme.dp(3f), p5, Theme.dp(3f))
        unreadMsgTv.isSingleLine = true
        unreadMsgTv.visibility = View.GONE
        unreadMsgTv.gravity = Gravity.CENTER
        unreadMsgTv.textSize = 14f
        unreadMsgTv.typeface = Theme.font_2
        unreadMsgTv.setText(R.string.unread_messages)
        val lp = ViewUtils.linearMatchWrap()
        // Keeps the banner apart from the date label above it.
        lp.topMargin = p5
        dataLyt.addView(unreadMsgTv, lp)
    }

    fun getCurrentMessage(): MessageObject {
        return actionView.currentMessage
    }

    fun getCustomDate() : Long {
        return actionView.customDate
    }

    fun setDelegate(delegate: MessageItemDelegate) {
        actionView.setDelegate(delegate)
    }

    fun bind(message: MessageObject, owner: ChannelMemberObject, channelType : String, adapterPosition: Int) {
        actionView.bind(message, owner, channelType, adapterPosition)
    }
}
