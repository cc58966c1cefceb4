/*
 * Displays a brief toast with the generic error string, using the fragment's required context.
 */
package nexus.chatui.messagelist

import android.widget.Toast
import nexus.chatui.R

internal class PhotoSendErrorToast(private val fragment: MessageListFragment) {
    
    fun show() {
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show()
    }
}
