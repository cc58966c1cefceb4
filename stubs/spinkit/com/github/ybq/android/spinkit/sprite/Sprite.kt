// Stand-in for com.github.ybq.android.spinkit.sprite.Sprite of the SpinKit library (no registry
// serves it): an animated loading drawable in one colour; styles in ..style draw one frame each.
package com.github.ybq.android.spinkit.sprite

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

abstract class Sprite : Drawable(), Animatable {
    var color: Int = Color.WHITE
        set(value) {
            field = value
            invalidateSelf()
        }

    private var baseAlpha = 255
    private var startTime = -1L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Length of one animation cycle in milliseconds. */
    protected open val duration = 1200L

    /** Draws the frame at [fraction] (0..1) of the cycle inside [bounds]. */
    protected abstract fun drawFrame(canvas: Canvas, bounds: Rect, fraction: Float)

    /** A paint in the sprite's colour, its alpha scaled by [alpha] (0..1). */
    protected fun paint(alpha: Float = 1f): Paint = paint.apply {
        color = this@Sprite.color
        this.alpha = (Color.alpha(this@Sprite.color) * baseAlpha / 255 * alpha.coerceIn(0f, 1f)).toInt()
    }

    override fun draw(canvas: Canvas) {
        val fraction = if (startTime < 0) 0f
        else ((SystemClock.uptimeMillis() - startTime) % duration) / duration.toFloat()
        drawFrame(canvas, bounds, fraction)
        // Asks for the next frame while running.
        if (isRunning) invalidateSelf()
    }

    override fun start() {
        if (startTime < 0) {
            startTime = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        startTime = -1L
        invalidateSelf()
    }

    override fun isRunning(): Boolean = startTime >= 0

    override fun setAlpha(alpha: Int) {
        baseAlpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = baseAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /** 0 at the ends of the cycle and 1 in its middle, for [fraction] shifted by [delay]. */
    protected fun wave(fraction: Float, delay: Float): Float {
        val f = ((fraction - delay) % 1f + 1f) % 1f
        return Math.sin(Math.PI * f).toFloat()
    }
}
