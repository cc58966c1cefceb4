// Stand-in for co.lujun.androidtagview.TagView of the AndroidTagView library (no registry serves
// it): one rounded tag with its text and an optional cross, styled by its TagContainerLayout.
package co.lujun.androidtagview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

class TagView(context: Context, val text: String, private val container: TagContainerLayout) : View(context) {

    interface OnTagClickListener {
        fun onTagClick(position: Int, text: String?)
        fun onTagLongClick(position: Int, text: String?)
        /**
         * This stub never calls onSelectedTagDrag, while the library calls it when a selected tag
         * is dragged.
         */
        fun onSelectedTagDrag(position: Int, text: String?)
        fun onTagCrossClick(position: Int)
    }

    /**
     * Text size is fixed at 14 sp and vertical padding at 6 dp in this stub, while the library
     * takes both from settings on TagContainerLayout.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
    }
    private val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics)
    private val rect = RectF()
    private var touchX = 0f

    init {
        setOnClickListener {
            val position = container.indexOfChild(this)
            if (container.crossEnabled && touchX >= width - crossSize()) {
                container.listener?.onTagCrossClick(position)
            } else {
                container.listener?.onTagClick(position, text)
            }
        }
        setOnLongClickListener {
            container.listener?.onTagLongClick(container.indexOfChild(this), text)
            true
        }
    }

    private fun textHeight(): Float = paint.fontMetrics.let { it.descent - it.ascent }

    // The cross sits in a square as tall as the tag at its end.
    private fun crossSize(): Float = if (container.crossEnabled) textHeight() + verticalPadding * 2 else 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        paint.typeface = container.tagTypeface
        val width = paint.measureText(text) + container.tagHorizontalPadding * 2 + crossSize()
        val height = textHeight() + verticalPadding * 2
        setMeasuredDimension(width.toInt() + 1, height.toInt() + 1)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) touchX = event.x
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.style = Paint.Style.FILL
        paint.color = container.tagBackgroundColor
        canvas.drawRoundRect(rect, radius, radius, paint)
        // A one-pixel border in the tag border colour.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = container.tagBorderColor
        rect.inset(0.5f, 0.5f)
        canvas.drawRoundRect(rect, radius, radius, paint)

        paint.style = Paint.Style.FILL
        paint.typeface = container.tagTypeface
        paint.color = container.tagTextColor
        canvas.drawText(text, container.tagHorizontalPadding.toFloat(), verticalPadding - paint.fontMetrics.ascent, paint)

        if (container.crossEnabled) {
            val size = crossSize()
            val inset = size / 3f
            val left = width - size + inset
            val right = width - inset
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = container.crossLineWidth
            paint.color = container.crossColor
            canvas.drawLine(left, inset, right, size - inset, paint)
            canvas.drawLine(left, size - inset, right, inset, paint)
        }
    }
}
