package nexus.appui.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Press effect: the view shrinks and dims slightly while pressed. It returns false, so clicks and
 * other listeners still get the event.
 */
class EffectTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.7f).setDuration(100).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(100).start()
        }
        return false
    }
}
