/*
 * Colour picker view: a saturation/value square above a hue bar, both laid out in onSizeChanged.
 * The view keeps the picked colour as an HSV triple that drawing, touch and the color getter all
 * share. Touches write to that triple, and onDraw rebuilds the gradients from it and marks the
 * current point on both controls.
 */
package nexus.appui.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import nexus.appui.Theme

/**
 * Saturation/value square with a hue bar below it. color is the picked opaque colour.
 */
class ColorPickerView(context: Context) : View(context) {

    /**
     * A single-method callback for a picked colour; as a fun interface it can be written as a
     * lambda.
     */
    fun interface ColorListener {
        fun onColorSelected(color: Int)
    }

    /**
     * Hue in degrees, then saturation and value from 0 to 1; it starts at pure red.
     */
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private val svRect = RectF()
    private val hueRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = Theme.dp(2f).toFloat()
        color = Color.WHITE
    }
    private var touchingHue = false

    /**
     * Converted from hsv on each read; HSVToColor always gives full alpha.
     */
    val color: Int
        get() = Color.HSVToColor(hsv)

    init {
        val p = Theme.dp(16f)
        setPadding(p, p, p, p)
    }

    /**
     * Only hue, saturation and value are kept, so any alpha in the argument is lost.
     */
    fun setColor(color: Int) {
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Takes the full given width; the height is 260 dp unless the spec forces otherwise.
        setMeasuredDimension(w, resolveSize(Theme.dp(260f), heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val bar = Theme.dp(28f).toFloat()
        val gap = Theme.dp(16f).toFloat()
        // The square fills the padded area above a 28 dp bar and a 16 dp gap. At 260 dp tall with
        // 16 dp padding, it is 184 dp high.
        svRect.set(paddingLeft.toFloat(), paddingTop.toFloat(), (w - paddingRight).toFloat(), h - paddingBottom - bar - gap)
        hueRect.set(svRect.left, svRect.bottom + gap, svRect.right, svRect.bottom + gap + bar)
    }

    override fun onDraw(canvas: Canvas) {
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val sat = LinearGradient(svRect.left, 0f, svRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        val value = LinearGradient(0f, svRect.top, 0f, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        // Multiplying a white-to-black vertical gradient by a white-to-hue horizontal one gives
        // white at top left, the pure hue at top right and black along the bottom.
        paint.shader = ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY)
        canvas.drawRect(svRect, paint)
        // Seven stops at 0, 60 … 300 and back to 0 (360 % 360), so the bar ends on red again.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        paint.shader = LinearGradient(hueRect.left, 0f, hueRect.right, 0f, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueRect, paint)
        paint.shader = null
        val sx = svRect.left + hsv[1] * svRect.width()
        val sy = svRect.top + (1f - hsv[2]) * svRect.height()
        canvas.drawCircle(sx, sy, Theme.dp(8f).toFloat(), markPaint)
        // Hue 0 to 360 maps onto the bar's width.
        val hx = hueRect.left + hsv[0] / 360f * hueRect.width()
        canvas.drawRect(hx - Theme.dp(3f), hueRect.top, hx + Theme.dp(3f), hueRect.bottom, markPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The control is chosen on ACTION_DOWN by whether the touch is below the square. It holds
        // for the whole gesture, so a drag across the gap keeps editing the same control.
        if (event.action == MotionEvent.ACTION_DOWN) touchingHue = event.y > svRect.bottom
        // The square and the bar share left and right edges, so one clamp serves both.
        val x = event.x.coerceIn(svRect.left, svRect.right)
        if (touchingHue) {
            // The cap keeps the hue under 360 at the right end.
            hsv[0] = ((x - hueRect.left) / hueRect.width() * 360f).coerceIn(0f, 359.9f)
        } else {
            hsv[1] = (x - svRect.left) / svRect.width()
            hsv[2] = 1f - (event.y.coerceIn(svRect.top, svRect.bottom) - svRect.top) / svRect.height()
        }
        // Keeps a scrolling parent from taking over the drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
        return true
    }
}
