package nexus.appui.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws section letters in a column at the start of the list. sections maps the adapter position
 * where a section starts to its letter. The letter of the section at the top stays pinned there
 * until the next section's first row pushes it up.
 */
class StickyLetterDecoration(
    context: Context,
    color: Int,
    sizeSp: Float,
    typeface: Typeface,
    sections: Map<Int, String>
) : RecyclerView.ItemDecoration() {
    private val starts = sections.keys.sorted()
    private val letters = HashMap(sections)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.typeface = typeface
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
    }
    private val column = (paint.textSize * 1.4f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = column
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.childCount == 0 || starts.isEmpty()) return
        val x = parent.paddingLeft + column / 2f
        val ascent = -paint.ascent()
        val top = parent.paddingTop.toFloat()
        val first = parent.getChildAt(0)
        val firstPos = parent.getChildAdapterPosition(first)
        if (firstPos == RecyclerView.NO_POSITION) return
        // The section holding the first visible row, and the position where the next one starts.
        val current = starts.lastOrNull { it <= firstPos }
        val next = starts.firstOrNull { it > firstPos }
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == current || pos == RecyclerView.NO_POSITION) continue
            val letter = letters[pos] ?: continue
            c.drawText(letter, x, child.top + child.translationY + ascent, paint)
        }
        val letter = current?.let { letters[it] } ?: return
        var y = top + ascent
        if (next != null) {
            val nextChild = (0 until parent.childCount).map { parent.getChildAt(it) }
                .firstOrNull { parent.getChildAdapterPosition(it) == next }
            if (nextChild != null) y = minOf(y, nextChild.top + nextChild.translationY - paint.descent())
        }
        c.drawText(letter, x, y, paint)
    }
}
