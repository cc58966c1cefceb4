/*
 * Measures with the width spec on both axes, then forces the height to the measured width, so the
 * parent's height spec is ignored.
 */
package nexus.chatui.widgets

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose height always equals its measured width.
 */
class SquareImageView(context: Context) : AppCompatImageView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
