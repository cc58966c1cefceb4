/*
 * Shows a short generic error toast, and requireContext throws if the fragment is detached.
 */
package nexus.chatui.messagelist

import android.widget.Toast
import nexus.chatui.R

internal class GifSendErrorToast(private val fragment: MessageListFragment) {
    
    fun show() {
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show()
    }
}
