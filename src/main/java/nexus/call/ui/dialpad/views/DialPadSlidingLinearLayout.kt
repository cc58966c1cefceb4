/*
 * Moves the layout vertically by a fraction of its own height, so a fraction of 1 slides it down
 * one full height.
 */
package nexus.call.ui.dialpad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class DialPadSlidingLinearLayout(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
   var yFraction: Float
      get() {
         val height: Int = height
         // Before layout the height is 0, so 0 is returned instead of dividing by zero.
         return if (height == 0) 0.0f else translationY / height
      }
      set(yFraction) { translationY = height.toFloat() * yFraction }
}
