// Stand-in for com.github.ybq.android.spinkit.style.Wave of the SpinKit library (no registry
// serves it): five vertical bars stretching one after another.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Rect
import com.github.ybq.android.spinkit.sprite.Sprite

class Wave : Sprite() {
    override fun drawFrame(canvas: Canvas, bounds: Rect, fraction: Float) {
        val step = bounds.width() / 5f
        val barWidth = step * 0.6f
        for (i in 0 until 5) {
            val half = bounds.height() / 2f * (0.4f + 0.6f * wave(fraction, i * 0.1f))
            val left = bounds.left + step * i + (step - barWidth) / 2f
            canvas.drawRect(left, bounds.exactCenterY() - half, left + barWidth, bounds.exactCenterY() + half, paint())
        }
    }
}
