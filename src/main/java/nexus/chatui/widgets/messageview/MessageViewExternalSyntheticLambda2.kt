/*
 * Holds eight captured values and, on each click, passes them together with the clicked view to
 * MessageView.onClickAction, in the same order the constructor received them.
 */
package nexus.chatui.widgets.messageview

import android.app.Activity
import android.view.View

import nexus.chat.models.MessageObject

class MessageViewExternalSyntheticLambda2(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: MessageView,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: MessageObject,
    @JvmField val `f$4`: MessageParams,
    @JvmField val `f$5`: Activity,
    @JvmField val `f$6`: MessageObject.AttachStatus,
    @JvmField val `f$7`: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        MessageView.onClickAction(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, view)
    }
}
