// Stand-in for com.github.ybq.android.spinkit.style.Pulse of the SpinKit library (no registry
// serves it): a circle that grows from the centre while fading out.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Rect
import com.github.ybq.android.spinkit.sprite.Sprite

class Pulse : Sprite() {
    override val duration = 1000L

    override fun drawFrame(canvas: Canvas, bounds: Rect, fraction: Float) {
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, paint(1f - fraction))
    }
}
