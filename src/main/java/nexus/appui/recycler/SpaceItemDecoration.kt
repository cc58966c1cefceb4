/*
 * Draws a one-pixel line along the bottom of each visible RecyclerView row except the adapter's
 * last. The line is inset from the start edge, and the inset moves to the right end in
 * right-to-left layouts.
 */
package nexus.appui.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.Theme

/**
 * One-pixel divider under every row but the last, starting insetPx from the row's start edge, in
 * the theme's divider colour.
 */
class SpaceItemDecoration(private val insetPx: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        paint.color = Theme.getColor(Theme.key_dividerGrey)
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val left = parent.paddingLeft + if (rtl) 0 else insetPx
        // In RTL the inset comes off the right end instead. For example, with insetPx 20, width
        // 400 and no padding, the line spans 0 to 380 rather than 20 to 400.
        val right = parent.width - parent.paddingRight - if (rtl) insetPx else 0
        val last = state.itemCount - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // last comes from state.itemCount, so only the final item of the whole data set loses
            // its line, not just the last child on screen.
            if (parent.getChildAdapterPosition(child) == last) continue
            // Adding translationY keeps the line under the row while item animations move it.
            val bottom = child.bottom + child.translationY
            c.drawRect(left.toFloat(), bottom - 1, right.toFloat(), bottom, paint)
        }
    }
}
