/*
 * Lays out the menu rows and the main button in a vertical column aligned to the end. Clipping is
 * off so that rotation, shadows and slide-ins are not cut off. addMenuButton builds the rows and
 * keeps them in rows. open and close only change each row's visibility, alpha and offset and the
 * main button's rotation, and isOpened turns repeated calls into no-ops. A tap on the main button
 * toggles the menu unless a separate listener was set, and a touch on the menu's free area can
 * close it.
 */
package nexus.chatui.widgets.fab

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

/**
 * Floating action menu: a main button that opens its menu buttons, each with its label, stacked
 * above it. While open, the main icon turns by 45 degrees.
 */
class TamosActionMenu(context: Context) : LinearLayout(context) {

    private val menuButton = TamosActionButton(context)
    private val rows = ArrayList<View>()
    private var menuButtonClickListener: OnClickListener? = null
    private var closedOnTouchOutside = false

    var isOpened = false
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.END
        clipChildren = false
        clipToPadding = false
        val pad = Theme.dp(4f)
        setPadding(pad, pad, pad, pad)
        // The listener's onClick returns Unit, which is not null, so toggle runs only when no
        // listener is set.
        menuButton.setOnClickListener { view -> menuButtonClickListener?.onClick(view) ?: toggle(true) }
        addView(menuButton, ViewUtils.linearWrapWrap())
    }

    fun setMenuIconResource(resId: Int) = menuButton.setImageResource(resId)

    fun setMenuButtonColorNormal(color: Int) {
        menuButton.colorNormal = color
    }

    fun setMenuButtonColorPressed(color: Int) {
        menuButton.colorPressed = color
    }

    fun setClosedOnTouchOutside(close: Boolean) {
        closedOnTouchOutside = close
    }

    fun setOnMenuButtonClickListener(listener: OnClickListener?) {
        menuButtonClickListener = listener
    }

    /**
     * Adds the button above those added before, centred on the main button. A button with
     * neither icon nor label only keeps its place in the stack.
     */
    fun addMenuButton(button: TamosActionButton) {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        row.clipChildren = false
        // Rows start hidden and take no space until open shows them.
        row.visibility = GONE
        if (!button.labelText.isNullOrEmpty()) {
            val label = TextView(context)
            label.text = button.labelText
            label.setTextColor(Color.WHITE)
            label.textSize = 14f
            label.isSingleLine = true
            label.ellipsize = TextUtils.TruncateAt.END
            label.typeface = Theme.font_2
            label.setPadding(Theme.dp(8f), Theme.dp(4f), Theme.dp(8f), Theme.dp(4f))
            label.background = ViewUtils.getRect(0xCC333333.toInt(), Theme.dp(3f))
            label.setOnClickListener { button.performClick() }
            row.addView(label, ViewUtils.linearWrapWrap().apply { rightMargin = Theme.dp(12f) })
        }
        // INVISIBLE rather than GONE keeps the button's space in the row.
        if (button.drawable == null && button.labelText.isNullOrEmpty()) button.visibility = INVISIBLE
        // These margins centre a smaller button on the main one. A 40 dp mini button beside the 56
        // dp main button gets 8 dp on each side, and two buttons of equal size get 0.
        val side = (menuButton.sizePx - button.sizePx) / 2
        row.addView(button, ViewUtils.linearWrapWrap().apply { setMargins(0, side, side, side) })
        // The main button stays the last child, at the bottom.
        addView(row, childCount - 1, ViewUtils.linearWrapWrap().apply { bottomMargin = Theme.dp(8f) })
        // rows keeps the order in which buttons were added. Each new row is inserted just above
        // the main button, so earlier rows sit higher in the column.
        rows.add(row)
    }

    fun toggle(animate: Boolean) {
        if (isOpened) close(animate) else open(animate)
    }

    fun open(animate: Boolean) {
        if (isOpened) return
        isOpened = true
        // Without animation the rotation still goes through the animator, with a duration of zero.
        menuButton.animate().rotation(45f).setDuration(if (animate) 200L else 0L).start()
        for (row in rows) {
            // Cancelling a running fade-out stops its end action from hiding a row that is opened
            // again before the fade ends.
            row.animate().cancel()
            row.visibility = VISIBLE
            if (animate) {
                row.alpha = 0f
                row.translationY = Theme.dp(16f).toFloat()
                row.animate().alpha(1f).translationY(0f).setDuration(200).start()
            } else {
                // Alpha and offset are reset here because an animated close leaves the row at
                // alpha 0.
                row.alpha = 1f
                row.translationY = 0f
            }
        }
    }

    fun close(animate: Boolean) {
        if (!isOpened) return
        isOpened = false
        menuButton.animate().rotation(0f).setDuration(if (animate) 200L else 0L).start()
        for (row in rows) {
            // An animated close fades a row out and only then sets it to GONE. Its offset is left
            // as it is, and open resets it.
            if (animate) row.animate().alpha(0f).setDuration(150).withEndAction { row.visibility = GONE }.start()
            else row.visibility = GONE
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch that reaches the menu itself is outside every button.
        if (closedOnTouchOutside && isOpened && event.action == MotionEvent.ACTION_DOWN) {
            close(true)
            // Consuming the down event means this touch only closes the menu and does nothing
            // else.
            return true
        }
        return super.onTouchEvent(event)
    }
}
