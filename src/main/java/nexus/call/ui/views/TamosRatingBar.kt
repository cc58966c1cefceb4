package nexus.call.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A row of stars the user rates by touching or dragging; the rating moves in stepSize steps.
 */
class TamosRatingBar(context: Context) : View(context) {
    enum class Gravity { Left, Right }

    fun interface OnRatingBarChangeListener {
        fun onRatingChanged(ratingBar: TamosRatingBar, rating: Float, fromUser: Boolean)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeWidth = dimension(2f, TypedValue.COMPLEX_UNIT_DIP)
    }
    private val starPath = Path()
    private var starSize = dimension(30f, TypedValue.COMPLEX_UNIT_DIP)
    private var starsSeparation = dimension(4f, TypedValue.COMPLEX_UNIT_DIP)
    private var listener: OnRatingBarChangeListener? = null

    var gravity = Gravity.Left
        set(value) {
            field = value
            invalidate()
        }
    var numberOfStars = 5
        set(value) {
            field = value.coerceAtLeast(1)
            rating = rating
            requestLayout()
        }
    var stepSize = 0.1f
    var rating = 0f
        set(value) {
            field = value.coerceIn(0f, numberOfStars.toFloat())
            invalidate()
        }

    init {
        setFillColor(Color.YELLOW)
        setStarBackgroundColor(Color.LTGRAY)
        setBorderColor(Color.DKGRAY)
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
        invalidate()
    }

    fun setStarBackgroundColor(color: Int) {
        backgroundPaint.color = color
        invalidate()
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    /** The size of a star, in the TypedValue unit given (0 is pixels). */
    fun setStarSize(size: Int, unit: Int) {
        starSize = dimension(size.toFloat(), unit)
        requestLayout()
    }

    fun setStarsSeparation(separation: Float, unit: Int) {
        starsSeparation = dimension(separation, unit)
        requestLayout()
    }

    fun setOnRatingBarChangeListener(listener: OnRatingBarChangeListener?) {
        this.listener = listener
    }

    private fun dimension(value: Float, unit: Int) = TypedValue.applyDimension(unit, value, resources.displayMetrics)

    private val barWidth get() = numberOfStars * starSize + (numberOfStars - 1) * starsSeparation

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(ceil(barWidth + paddingLeft + paddingRight).toInt(), widthMeasureSpec)
        val height = resolveSize(ceil(starSize + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    private fun startX(): Float =
        if (gravity == Gravity.Left) paddingLeft.toFloat() else width - paddingRight - barWidth

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        var left = startX()
        for (i in 0 until numberOfStars) {
            star(left, top)
            canvas.drawPath(starPath, backgroundPaint)
            // The star holding the rating's fraction is filled that far.
            val fill = min(1f, rating - i)
            if (fill > 0f) {
                canvas.save()
                canvas.clipRect(left, top, left + starSize * fill, top + starSize)
                canvas.drawPath(starPath, fillPaint)
                canvas.restore()
            }
            canvas.drawPath(starPath, borderPaint)
            left += starSize + starsSeparation
        }
    }

    private fun star(left: Float, top: Float) {
        starPath.reset()
        val cx = left + starSize / 2
        val cy = top + starSize / 2
        val outer = starSize / 2 - borderPaint.strokeWidth
        val inner = outer * 0.4f
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outer else inner
            val angle = Math.PI / 5 * i - Math.PI / 2
            val x = cx + (r * cos(angle)).toFloat()
            val y = cy + (r * sin(angle)).toFloat()
            if (i == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val x = event.x - startX()
                var value = 0f
                for (i in 0 until numberOfStars) {
                    val starLeft = i * (starSize + starsSeparation)
                    if (x > starLeft) value = i + min(1f, (x - starLeft) / starSize)
                }
                val step = if (stepSize > 0f) stepSize else 0.1f
                val stepped = (ceil(value / step) * step).coerceIn(0f, numberOfStars.toFloat())
                if (stepped != rating) {
                    rating = stepped
                    listener?.onRatingChanged(this, rating, true)
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
