/*
 * Extends the mention-aware input field so that keyboards can commit images into it. It advertises
 * PNG, JPEG, GIF and WebP content types on the editor info, and it wraps the input connection so
 * that each commit is passed to the chat view's delegate.
 */
package nexus.chatui.widgets.chat

import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.fragment.app.FragmentActivity
import nexus.chatui.widgets.mention.MentionEditText

class ChatEnterEditText(private val chatView: ChatEnterView, context: FragmentActivity) : MentionEditText(context) {
    // Lets the keyboard commit images directly into the input field
    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection {
        val supports = arrayOf("image/png", "image/jpeg", "image/gif", "image/webp")
        val ic = super.onCreateInputConnection(editorInfo)
        EditorInfoCompat.setContentMimeTypes(editorInfo, supports)

        return InputConnectionCompat.createWrapper(ic!!, editorInfo) { inputContentInfo, flags, opts ->
            if (!supports.any { m -> inputContentInfo.description.hasMimeType(m) }) Log.e(chatView.TAG, "onCreateInputConnection: Not Supported")
            // With no delegate this returns false, so the commit is reported as not handled. A
            // type outside the supported list is only logged and is still passed on.
            chatView.delegate?.onCommitContent(inputContentInfo, flags) ?: false
        }
    }
}
