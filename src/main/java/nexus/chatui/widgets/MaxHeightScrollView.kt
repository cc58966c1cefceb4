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
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
