/*
 * Builds an on-screen number pad from eleven buttons placed three per row, followed by a backspace
 * button, with the rows stacked vertically. Each press is reported in two ways: to the optional
 * listener, and as a simulated key-down event on the optional EditText, so a caller can use either
 * or both. When both are null, presses have no effect. All clicks pass through
 * setDebounceClickListener.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.wallet.R

class NumbersLayout(val ctx: Context, val editText: EditText?) : LinearLayout(ctx) {

    /**
     * The click lambdas read this property each time a button is pressed, so the listener can be
     * assigned or replaced after construction.
     */
    var listener: NumbersListener? = null

    init {
        val m = Theme.dp(5f)
        orientation = VERTICAL
        // Label and key code sent to the edit text for each button
        val numbers = arrayOf(
            Pair("1", 8), Pair("2", 9), Pair("3", 10),
            Pair("4", 11), Pair("5", 12), Pair("6", 13),
            Pair("7", 14), Pair("8", 15), Pair("9", 16),
            Pair("", 158), Pair("0", 7)
        )
        // A new row starts when none exists yet or when the current one holds 3 buttons. Entries
        // "1" to "9" fill three rows, and "" and "0" go into a fourth row, which leaves its third
        // slot free for backspace.
        var rowLyt: LinearLayout? = null
        for (number in numbers) {
            if (rowLyt == null || rowLyt.childCount == 3) {
                rowLyt = LinearLayout(context)
                rowLyt.orientation = HORIZONTAL
                rowLyt.gravity = Gravity.CENTER_VERTICAL

                addView(rowLyt, ViewUtils.linearMatchWrap())
            }
            val numberTv = Button(context)
            val lp = ViewUtils.linearParams(0, Theme.dp(42f), 1f)
            // The margins depend on the column. Column 0 has no start margin and column 2 has no
            // end margin, so the outer buttons line up with the layout edges and neighbouring
            // buttons are 2m apart.
            when(rowLyt.childCount) {
                0 -> {
                    lp.setMargins(0, m, m, m)
                }
                1 -> {
                    lp.setMargins(m, m, m, m)
                }
                2 -> {
                    lp.setMargins(m, m, 0, m)
                }
            }
            rowLyt.addView(numberTv, lp)
            numberTv.text = number.first
            numberTv.setTypeface(Theme.font_2, Typeface.BOLD)
            numberTv.gravity = Gravity.CENTER
            numberTv.setPadding(0, 0, 0, 0)
            numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            numberTv.setTextColor(Theme.getColor("key_rowTextBlack"))
            numberTv.setBackgroundResource(ViewUtils.selectableBorderlessId(context))
            numberTv.isClickable = true
            // The listener receives the label, so the unlabeled button reports an empty string. It
            // is called before the key event is sent to editText.
            numberTv.setDebounceClickListener {
                listener?.onNumberClick(number.first)
                editText?.onKeyDown(number.second, KeyEvent(KeyEvent.ACTION_DOWN, number.second))
            }
        }
        // Backspace goes into the last row as its third child, and its margins match column 2.
        // That row is always non-null here because the array is not empty.
        val backSpace = ImageButton(context)
        val lp = ViewUtils.linearParams(0, Theme.dp(40f), 1f).apply { setMargins(m, m, 0, m) }
        rowLyt?.addView(backSpace, lp)
        backSpace.setImageResource(R.drawable.ic_backspace)
        backSpace.elevation = Theme.dp(2f).toFloat()
        val p = Theme.dp(10f)
        backSpace.setPadding(p, p, p, p)
        backSpace.setColorFilter(Theme.getColor("key_rowTextBlack"))
        backSpace.setBackgroundResource(ViewUtils.selectableBorderlessId(context))
        backSpace.isClickable = true
        backSpace.setDebounceClickListener {
            listener?.onBackSpaceClick()
            editText?.onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        }
    }

    /**
     * A callback for pad presses, invoked in addition to the key events sent to editText.
     */
    interface NumbersListener {
        fun onBackSpaceClick()
        fun onNumberClick(number: String)
    }
}
