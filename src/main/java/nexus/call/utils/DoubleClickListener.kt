/*
 * Receives the outcome DoubleClick decides for each burst of taps on a view.
 */
package nexus.call.utils

import android.view.View

interface DoubleClickListener {
    fun onDoubleClickEvent(view: View)
    fun onSingleClickEvent(view: View)
}
