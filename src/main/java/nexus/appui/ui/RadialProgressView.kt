package nexus.appui.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import nexus.appui.Theme

/**
 * Indeterminate spinner: an arc that turns once every rotationTime ms while its length grows and
 * shrinks over risingTime ms each way. It draws size px wide, centred in the view.
 */
class RadialProgressView(context: Context) : View(context) {
    var rotationTime = 2000f
    var risingTime = 500f
    private var size = Theme.dp(40f)
    private var lastUpdate = 0L
    private var angle = 0f
    private var phase = 0f
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = Theme.dp(3f).toFloat()
        color = Theme.getColor(Theme.key_primaryColor)
    }

    fun setSize(value: Int) {
        size = value
        invalidate()
    }

    fun setProgressColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        val dt = if (lastUpdate == 0L) 0L else minOf(now - lastUpdate, 50L)
        lastUpdate = now
        angle = (angle + 360f * dt / rotationTime) % 360f
        phase = (phase + dt / risingTime) % 2f
        // The sweep rises from 4 to 270 degrees in the first half of the cycle and falls back in the second.
        val t = if (phase < 1f) phase else 2f - phase
        val sweep = 4f + 266f * t
        val half = size / 2f
        val inset = paint.strokeWidth / 2
        rect.set(width / 2f - half + inset, height / 2f - half + inset, width / 2f + half - inset, height / 2f + half - inset)
        canvas.drawArc(rect, angle, sweep, false, paint)
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }
}
