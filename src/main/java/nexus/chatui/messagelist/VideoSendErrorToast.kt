/*
 * Pops a short toast reading the generic error string, and it needs the fragment attached.
 */
package nexus.chatui.messagelist

import android.widget.Toast
import nexus.chatui.R

internal class VideoSendErrorToast(private val fragment: MessageListFragment) {
    
    fun show() {
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show()
    }
}
