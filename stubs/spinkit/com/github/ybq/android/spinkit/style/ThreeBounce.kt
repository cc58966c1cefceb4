// Stand-in for com.github.ybq.android.spinkit.style.ThreeBounce of the SpinKit library (no registry
// serves it): three dots in a row growing and shrinking one after another.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Rect
import com.github.ybq.android.spinkit.sprite.Sprite

class ThreeBounce : Sprite() {
    override val duration = 1400L

    override fun drawFrame(canvas: Canvas, bounds: Rect, fraction: Float) {
        val step = bounds.width() / 3f
        val radius = minOf(step, bounds.height().toFloat()) / 2f
        for (i in 0 until 3) {
            val scale = wave(fraction, i * 0.16f)
            canvas.drawCircle(bounds.left + step * (i + 0.5f), bounds.exactCenterY(), radius * scale, paint())
        }
    }
}
