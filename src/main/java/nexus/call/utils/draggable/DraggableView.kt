package nexus.call.utils.draggable

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Lets the user drag a view inside its parent. On release a sticky view goes to the nearest parent
 * edge on the sticky axes, with an animation if asked for.
 */
class DraggableView<T : View> private constructor(
    val view: T,
    private val stickyMode: Mode,
    private val animated: Boolean,
) {
    enum class Mode { NON_STICKY, STICKY_X, STICKY_Y, STICKY_XY }

    private var downRawX = 0f
    private var downRawY = 0f
    private var dX = 0f
    private var dY = 0f

    init {
        enable()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun enable() {
        view.setOnTouchListener { v, event ->
            val parent = v.parent as? View ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    dX = v.x - downRawX
                    dY = v.y - downRawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    v.x = (event.rawX + dX).coerceIn(0f, (parent.width - v.width).toFloat().coerceAtLeast(0f))
                    v.y = (event.rawY + dY).coerceIn(0f, (parent.height - v.height).toFloat().coerceAtLeast(0f))
                    true
                }
                MotionEvent.ACTION_UP -> {
                    stick(v, parent)
                    // A touch that hardly moved is a click.
                    if (abs(event.rawX - downRawX) < CLICK_SLOP && abs(event.rawY - downRawY) < CLICK_SLOP) v.performClick()
                    true
                }
                else -> false
            }
        }
    }

    fun disable() {
        view.setOnTouchListener(null)
    }

    private fun stick(v: View, parent: View) {
        val x = if (stickyMode == Mode.STICKY_X || stickyMode == Mode.STICKY_XY) {
            if (v.x + v.width / 2f < parent.width / 2f) 0f else (parent.width - v.width).toFloat()
        } else v.x
        val y = if (stickyMode == Mode.STICKY_Y || stickyMode == Mode.STICKY_XY) {
            if (v.y + v.height / 2f < parent.height / 2f) 0f else (parent.height - v.height).toFloat()
        } else v.y
        if (animated) {
            v.animate().x(x).y(y).setDuration(ANIMATION_DURATION).start()
        } else {
            v.x = x
            v.y = y
        }
    }

    class Builder<T : View>(private val view: T) {
        private var stickyMode = Mode.NON_STICKY
        private var animated = true

        fun setStickyMode(mode: Mode) = apply { stickyMode = mode }

        fun setAnimated(animated: Boolean) = apply { this.animated = animated }

        fun build() = DraggableView(view, stickyMode, animated)
    }

    private companion object {
        const val CLICK_SLOP = 10f
        const val ANIMATION_DURATION = 200L
    }
}
