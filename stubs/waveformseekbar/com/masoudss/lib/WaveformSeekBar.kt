// Stand-in for com.masoudss.lib.WaveformSeekBar of the WaveformSeekBar library (no registry serves
// it): draws one bar per slot from its sample array and colours the bars up to its progress.
package com.masoudss.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.masoudss.lib.utils.WaveGravity

class WaveformSeekBar(context: Context) : View(context) {
    /** Bar width, gap between bars, least bar height and bar corner radius, in px. */
    var waveWidth = 5f
        set(value) { field = value; invalidate() }
    var waveGap = 2f
        set(value) { field = value; invalidate() }
    var waveMinHeight = 5f
        set(value) { field = value; invalidate() }
    var waveCornerRadius = 2f
        set(value) { field = value; invalidate() }

    /** Bars are centred vertically. */
    var waveGravity = WaveGravity.CENTER
        set(value) { field = value; invalidate() }

    var waveBackgroundColor = Color.LTGRAY
        set(value) { field = value; invalidate() }
    var waveProgressColor = Color.WHITE
        set(value) { field = value; invalidate() }

    /** Amplitudes; each bar shows the highest one in its share of the array. */
    var sample: IntArray? = null
        set(value) { field = value; invalidate() }

    /** Progress from 0 to 100. */
    var progress = 0f
        set(value) { field = value.coerceIn(0f, MAX_PROGRESS); invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sample = sample ?: return
        if (sample.isEmpty() || waveWidth <= 0f) return
        val available = (width - paddingLeft - paddingRight).toFloat()
        val height = (this.height - paddingTop - paddingBottom).toFloat()
        val bars = ((available + waveGap) / (waveWidth + waveGap)).toInt()
        if (bars <= 0) return
        val maxValue = sample.maxOrNull()?.takeIf { it > 0 } ?: 1
        val progressX = paddingLeft + available * progress / MAX_PROGRESS
        val centerY = paddingTop + height / 2f
        for (i in 0 until bars) {
            val from = i * sample.size / bars
            val to = maxOf(from + 1, (i + 1) * sample.size / bars).coerceAtMost(sample.size)
            var value = 0
            for (j in from until to) value = maxOf(value, sample[j])
            val barHeight = maxOf(waveMinHeight, height * value / maxValue).coerceAtMost(height)
            val left = paddingLeft + i * (waveWidth + waveGap)
            bar.set(left, centerY - barHeight / 2f, left + waveWidth, centerY + barHeight / 2f)
            paint.color = if (left < progressX) waveProgressColor else waveBackgroundColor
            canvas.drawRoundRect(bar, waveCornerRadius, waveCornerRadius, paint)
        }
    }

    companion object {
        private const val MAX_PROGRESS = 100f
    }
}
