// Stand-in for co.lujun.androidtagview.TagContainerLayout of the AndroidTagView library (no
// registry serves it): lays its tags out in wrapping rows and reports taps on them.
package co.lujun.androidtagview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

class TagContainerLayout(context: Context) : ViewGroup(context) {
    /** Gap between tags in a row, in dp. */
    var horizontalInterval = 5f
        set(value) { field = value; requestLayout() }

    /** Gap between rows, in dp. */
    var verticalInterval = 5f
        set(value) { field = value; requestLayout() }

    /** Grey border drawn around the whole container, in px; 0 draws none. */
    var borderWidth = 0f
        set(value) { field = value; invalidate() }
    var borderRadius = 0f
        set(value) { field = value; invalidate() }

    /** Colour preset; -1 keeps the colours set on this layout. */
    var theme = -1

    var tagBorderColor = Color.TRANSPARENT
        set(value) { field = value; invalidateTags() }
    var tagTypeface: Typeface = Typeface.DEFAULT
        set(value) { field = value; requestLayout(); invalidateTags() }
    var tagBackgroundColor = Color.LTGRAY
        set(value) { field = value; invalidateTags() }
    var tagTextColor = Color.BLACK
        set(value) { field = value; invalidateTags() }
    var crossColor = Color.BLACK
        set(value) { field = value; invalidateTags() }
    var crossLineWidth = 1f
        set(value) { field = value; invalidateTags() }

    /** Space before and after each tag's text, in px. */
    var tagHorizontalPadding = 0
        set(value) { field = value; requestLayout() }

    internal var crossEnabled = false
        private set
    internal var listener: TagView.OnTagClickListener? = null
        private set
    private var tagViewClickable = true
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        setWillNotDraw(false)
    }

    /** The texts of the tags shown; setting it replaces them all. */
    var tags: List<String>
        get() = (0 until childCount).map { (getChildAt(it) as TagView).text }
        set(value) {
            removeAllViews()
            value.forEach { addTag(it) }
        }

    fun addTag(text: String) {
        addView(TagView(context, text, this).apply { isClickable = tagViewClickable; isLongClickable = tagViewClickable })
    }

    fun removeTag(position: Int) {
        if (position in 0 until childCount) removeViewAt(position)
    }

    fun removeAllTags() = removeAllViews()

    fun setEnableCross(enable: Boolean) {
        crossEnabled = enable
        requestLayout()
        invalidateTags()
    }

    /** Dragging tags is not offered by this stand-in; only false is accepted as meant. */
    fun setDragEnable(enable: Boolean) {}

    fun setIsTagViewClickable(clickable: Boolean) {
        tagViewClickable = clickable
        for (i in 0 until childCount) getChildAt(i).apply { isClickable = clickable; isLongClickable = clickable }
    }

    fun setOnTagClickListener(listener: TagView.OnTagClickListener?) {
        this.listener = listener
    }

    private fun invalidateTags() {
        for (i in 0 until childCount) getChildAt(i).invalidate()
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    // Places the children left to right, starting a new row when one would pass maxRight; calls
    // place for each and returns the bottom of the last row.
    private inline fun flow(maxRight: Int, place: (View, Int, Int) -> Unit): Int {
        val hGap = dp(horizontalInterval)
        val vGap = dp(verticalInterval)
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += rowHeight + vGap
                rowHeight = 0
            }
            place(child, x, y)
            x += child.measuredWidth + hGap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        return y + rowHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val maxRight = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else widthSize - paddingRight
        var usedRight = paddingLeft
        val bottom = flow(maxRight) { child, x, _ -> usedRight = maxOf(usedRight, x + child.measuredWidth) }
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) widthSize
        else resolveSize(usedRight + paddingRight, widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(bottom + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        flow(r - l - paddingRight) { child, x, y -> child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (borderWidth > 0f) {
            borderPaint.strokeWidth = borderWidth
            borderPaint.color = Color.LTGRAY
            val half = borderWidth / 2f
            canvas.drawRoundRect(RectF(half, half, width - half, height - half), borderRadius, borderRadius, borderPaint)
        }
    }
}
