// Stand-in for com.github.ybq.android.spinkit.style.ChasingDots of the SpinKit library (no registry
// serves it): two dots on a turning circle, growing and shrinking in turn.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Rect
import com.github.ybq.android.spinkit.sprite.Sprite

class ChasingDots : Sprite() {
    override val duration = 2000L

    override fun drawFrame(canvas: Canvas, bounds: Rect, fraction: Float) {
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        val dot = size * 0.3f
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        canvas.save()
        canvas.rotate(360f * fraction, cx, cy)
        // Each dot grows and shrinks twice per turn, the second half a beat after the first.
        canvas.drawCircle(cx, cy - size / 2f + dot, dot * wave(fraction * 2f % 1f, 0f), paint())
        canvas.drawCircle(cx, cy + size / 2f - dot, dot * wave(fraction * 2f % 1f, 0.5f), paint())
        canvas.restore()
    }
}
