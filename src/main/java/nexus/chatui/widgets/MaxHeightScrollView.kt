/*
 * Caps the height offered to the ScrollView at maxHeight, so the view wraps short content and
 * scrolls longer content.
 */
package nexus.chatui.widgets

import android.content.Context
import android.widget.ScrollView
import nexus.appui.Theme

/**
 * ScrollView that grows with its content up to maxHeight and scrolls beyond it.
 */
class MaxHeightScrollView(context: Context) : ScrollView(context) {
    var maxHeight = Theme.dp(200f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightSpec = when (heightMode) {
            MeasureSpec.EXACTLY -> heightMeasureSpec
            // Suppose the parent allows at most 500 and maxHeight is 400: the child is then
            // measured at AT_MOST 400. An EXACTLY spec passes through unchanged, so a fixed height
            // can exceed maxHeight.
            MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(minOf(heightSize, maxHeight), MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
