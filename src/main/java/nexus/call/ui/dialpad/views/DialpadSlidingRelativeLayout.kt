package nexus.call.ui.dialpad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The dial pad fragment's root; yFraction slides it by a share of its own height.
 */
class DialpadSlidingRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    fun getYFraction(): Float = if (height == 0) 0f else translationY / height

    fun setYFraction(yFraction: Float) {
        translationY = height * yFraction
    }
}
