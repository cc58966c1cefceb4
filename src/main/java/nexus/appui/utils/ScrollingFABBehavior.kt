/*
 * A CoordinatorLayout behaviour that hides or shows its child according to the direction of nested
 * vertical scrolls.
 */
package nexus.appui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Slides the floating button out below the screen edge while the list scrolls down, and back in
 * when it scrolls up.
 */
class ScrollingFABBehavior(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * Accepting only vertical scrolls means onNestedScroll is called just for those.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
        target: View, axes: Int, type: Int
    ): Boolean = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int,
        dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        if (dyConsumed > 0) {
            val margin = (child.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            // Moves the child down by its height plus its bottom margin so it clears the edge, for
            // example 56 + 16 = 72 px. A scroll that consumed nothing leaves the child where it
            // is.
            child.animate().translationY((child.height + margin).toFloat()).setDuration(200).start()
        } else if (dyConsumed < 0) {
            child.animate().translationY(0f).setDuration(200).start()
        }
    }
}
