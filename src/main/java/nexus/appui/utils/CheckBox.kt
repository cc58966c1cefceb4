/*
 * Draws a round check box. setChecked changes the state and can animate it: progress runs from 0
 * to 1, growing the filled circle and the check icon together. The setters store styling and call
 * invalidate. onDraw steps any running animation from the uptime clock, then paints, in order, the
 * dim disc, the fill with its icon and the border ring.
 */
package nexus.appui.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import nexus.appui.Theme

/**
 * Round check box drawn in code. Checked, it is a circle in the background colour holding the
 * check drawable (resId, tinted with the check colour); unchecked, an optional dim disc. The
 * border ring is drawn checkOffset px inside the edge. setChecked can animate the change.
 */
class CheckBox @JvmOverloads constructor(context: Context, resId: Int = 0) : View(context) {
    /**
     * mutate gives this view its own drawable state, so the colour filter set in setColor stays
     * off other drawables loaded from the same resource.
     */
    private val checkDrawable: Drawable? = if (resId != 0) ContextCompat.getDrawable(context, resId)?.mutate() else null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var hasBorder = false
    private var drawBackground = false
    private var checkOffset = 0
    private var size = 0
    private var circleColor = Theme.getColor(Theme.key_primaryColor)
    /**
     * -1 is opaque white; it colours the border ring and, once setColor is called, tints the icon.
     */
    private var checkColor = -1
    private var checked = false
    /**
     * Scale of the filled circle and icon, from 0 (unchecked) to 1 (checked).
     */
    private var progress = 0f
    /**
     * 0 means no animation is running.
     */
    private var animationStart = 0L

    fun setHasBorder(value: Boolean) {
        hasBorder = value
        invalidate()
    }

    fun setDrawBackground(value: Boolean) {
        drawBackground = value
        invalidate()
    }

    fun setCheckOffset(value: Int) {
        checkOffset = value
        invalidate()
    }

    /**
     * Size in dp of the circle; without it the circle fills the view.
     */
    fun setSize(value: Int) {
        size = value
        invalidate()
    }

    fun setColor(background: Int, check: Int) {
        circleColor = background
        checkColor = check
        // SRC_IN keeps the icon's shape and replaces its colours with the check colour.
        checkDrawable?.colorFilter = PorterDuffColorFilter(check, PorterDuff.Mode.SRC_IN)
        invalidate()
    }

    fun setChecked(checked: Boolean, animated: Boolean) {
        this.checked = checked
        if (animated) {
            // progress is left where it is, and onDraw moves it from there over 200 ms.
            animationStart = SystemClock.uptimeMillis()
        } else {
            animationStart = 0L
            progress = if (checked) 1f else 0f
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (animationStart != 0L) {
            val t = ((SystemClock.uptimeMillis() - animationStart) / 200f).coerceIn(0f, 1f)
            // progress only moves toward the target. For example, if checking starts while
            // progress is 0.3, it stays at 0.3 until t passes 0.3, then follows t up to 1.
            progress = if (checked) maxOf(progress, t) else minOf(progress, 1f - t)
            if (t >= 1f) animationStart = 0L else postInvalidateOnAnimation()
        }
        val full = minOf(width, height)
        // size is in dp and capped at the view's shorter side. For example, a 100 x 60 px view
        // with no size gives a 60 px circle.
        val diameter = if (size > 0) minOf(Theme.dp(size), full) else full
        val cx = width / 2f
        val cy = height / 2f
        val radius = diameter / 2f
        if (drawBackground) {
            paint.style = Paint.Style.FILL
            // Translucent black disc behind the fill.
            paint.color = 0x44000000
            canvas.drawCircle(cx, cy, radius, paint)
        }
        if (progress > 0f) {
            paint.style = Paint.Style.FILL
            paint.color = circleColor
            canvas.drawCircle(cx, cy, radius * progress, paint)
            checkDrawable?.let {
                // The icon's half-width is 0.7 of the radius less checkOffset, scaled by progress,
                // so it grows with the fill.
                val half = ((radius - checkOffset) * 0.7f * progress).toInt()
                it.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
                it.draw(canvas)
            }
        }
        if (hasBorder) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = Theme.dp(1.5f).toFloat()
            paint.color = checkColor
            // Half the stroke width comes off the radius so the ring stays inside the circle.
            canvas.drawCircle(cx, cy, radius - checkOffset - paint.strokeWidth / 2, paint)
        }
    }
}
