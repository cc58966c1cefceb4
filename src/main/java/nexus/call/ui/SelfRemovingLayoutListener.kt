/*
 * Global layout listener that unregisters itself on its first layout callback.
 */
package nexus.call.ui

import android.view.ViewGroup
import android.view.ViewTreeObserver

class SelfRemovingLayoutListener internal constructor(
    private val observer: ViewTreeObserver,
    private val parent: ViewGroup
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * A dead observer cannot remove listeners, so removal falls back to the parent's current
     * observer.
     */
    override fun onGlobalLayout() {
        (if (observer.isAlive) observer else parent.viewTreeObserver).removeOnGlobalLayoutListener(this)
    }
}
