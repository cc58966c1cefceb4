/*
 * A round dial pad key, built in code, that shows a bold digit above a small single-line all-caps
 * row of letters. The text views read number and symbols only once, during init. Each
 * pressed-state change is passed to the optional pressedListener.
 */
package nexus.call.ui.dialpad.new_

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

/**
 * The only constructor takes the key's labels, so the view can't be inflated from XML. That is why
 * this lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
class DialPadNumberView(
   val ctx: Context,
   var number: String,
   var symbols: String = "",
) : FrameLayout(ctx) {

   var pressedListener: OnPressedListener? = null

   val numberTv: TextView
   private val symbolsTv: TextView

   init {
      setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
      isClickable = true
      isFocusable = true

      LinearLayout(ctx).apply {
         gravity = Gravity.CENTER
         orientation = LinearLayout.VERTICAL
         background = ViewUtils.getCircle(Theme.addTrans(Theme.getColor("key_dividerGrey"), 80))
         this@DialPadNumberView.addView(this, ViewUtils.frameMatchMatch())

         numberTv = TextView(ctx).apply {
            addView(this, ViewUtils.linearWrapWrap())
            setTypeface(Theme.font_2, Typeface.BOLD)
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the digit scales with the user's font size
            // setting.
            setTextSize(2, 22f)
            setPadding(0, 0, 0, 0)
            includeFontPadding = false
            setTextColor(Theme.getColor("key_rowTextBlack"))
            text = number
         }

         symbolsTv = TextView(ctx).apply {
            addView(this, ViewUtils.linearWrapWrap())
            typeface = Theme.font_2
            isAllCaps = true
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            letterSpacing = 0.2f
            setTextSize(2, 12f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            text = symbols
         }
      }
   }

   /**
    * The listener runs after super, so the view's pressed state is already updated when it is
    * called.
    */
   override fun setPressed(pressed: Boolean) {
      super.setPressed(pressed)
      pressedListener?.onPressed(this@DialPadNumberView, pressed)
   }

   fun interface OnPressedListener {
      fun onPressed(view: View, pressed: Boolean)
   }
}
