/*
 * Drives a call button and its container as one unit. scaleOut shrinks only the container, and the
 * button goes with it.
 */
package nexus.call.ui.dialpad.views

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import nexus.call.R

/**
 * Shows, hides and scales the dial pad's call button together with its container.
 */
class FloatingActionButtonController(activity: Activity?, private val container: View, private val button: ImageButton) {
    private val animationDuration = activity?.resources?.getInteger(R.integer.floating_action_button_animation_duration) ?: 250

    fun setVisible(visible: Boolean) {
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun scaleIn(delayMs: Int) {
        setVisible(true)
        AnimUtils.scaleIn(container, animationDuration, delayMs)
        // The button starts half a duration later: with 250 ms and delayMs 0, it starts at 125 ms.
        AnimUtils.scaleIn(button, animationDuration, delayMs + animationDuration / 2)
    }

    fun scaleOut() {
        AnimUtils.scaleOut(container, animationDuration)
    }
}
