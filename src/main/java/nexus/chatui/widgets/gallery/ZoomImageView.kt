/*
 * Keeps one zoom factor and applies it through the view's own scale and translation, so the whole
 * view is transformed about its centre. Both gesture detectors see every touch. Zoom changes and
 * panning each end in clampTranslation, which keeps the scaled view covering its own bounds.
 */
package nexus.chatui.widgets.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Photo view: pinch to zoom (1x to 4x), drag to pan while zoomed, double tap to reset. A single
 * tap is a click. While zoomed the parent pager is kept from taking the drag.
 */
class ZoomImageView(context: Context) : AppCompatImageView(context) {
    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale factors multiply, so a pinch factor of 1.5 at zoom 2 asks for 3, which is then
            // kept within 1 to 4.
            setZoom(zoom * detector.scaleFactor)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            setZoom(1f)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoom > 1f) {
                translationX -= dx
                translationY -= dy
                clampTranslation()
            }
            // Returns false at zoom 1, where no panning happens.
            return zoom > 1f
        }
    })

    private fun setZoom(value: Float) {
        zoom = value.coerceIn(1f, 4f)
        scaleX = zoom
        scaleY = zoom
        clampTranslation()
    }

    private fun clampTranslation() {
        // Scaling about the centre grows each side by width*(zoom-1)/2. A 1000 px wide view at
        // zoom 2 may shift at most 500 px either way, and at zoom 1 the range is 0.
        val maxX = width * (zoom - 1f) / 2f
        val maxY = height * (zoom - 1f) / 2f
        translationX = translationX.coerceIn(-maxX, maxX)
        translationY = translationY.coerceIn(-maxY, maxY)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Two pointers also block the parent, so a pinch that starts at zoom 1 is not taken as a
        // page swipe.
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f || event.pointerCount > 1)
        // Always returns true, so the view keeps receiving the rest of the gesture after the down
        // event.
        return true
    }
}
