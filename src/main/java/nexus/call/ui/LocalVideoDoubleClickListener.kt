package nexus.call.ui

import android.view.View
import nexus.call.utils.DoubleClickListener

/**
 * Implements DoubleClickListener with empty single- and double-click handlers, so neither event
 * triggers any action.
 */
class LocalVideoDoubleClickListener internal constructor() : DoubleClickListener {
    override fun onSingleClickEvent(view: View) {
    }

    override fun onDoubleClickEvent(view: View) {
    }
}
