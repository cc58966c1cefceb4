/*
 * Builds a one-row popup of an emoji's forms and places it just above the pressed view. Each show
 * creates a fresh window and keeps it in popupWindow, so the next show or dismiss can close it.
 * Each cell reports its form to the listener together with the view that was first pressed.
 */
package nexus.chatui.widgets.emoji.ui

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.emoji.Emoji
import nexus.chatui.widgets.emoji.listeners.OnEmojiClickListener

/**
 * Row of an emoji's skin tones shown above the pressed cell; picking one closes it.
 */
class EmojiVariantPopup(private val rootView: View, private val listener: OnEmojiClickListener?) {

    private var popupWindow: PopupWindow? = null

    fun show(clickedView: View, emoji: Emoji) {
        // Only one row is open at a time, so any earlier popup is closed before a new one is
        // built.
        dismiss()
        val context = clickedView.context
        val size = context.resources.getDimensionPixelSize(R.dimen.emoji_grid_view_column_width)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.background = ViewUtils.getRect(Theme.getColor("key_emojiBackground"), Theme.dp(8f))
        val base = emoji.base
        // The base form comes first and its variants follow, so the row has one cell more than
        // base.variants.
        for (variant in listOf(base) + base.variants) {
            val cell = EmojiTextView(context)
            cell.gravity = Gravity.CENTER
            // Emojis fill three quarters of a cell; for example, a 48 px column gives 36 px
            // emojis.
            cell.emojiSize = size * 3 / 4
            cell.text = variant.unicode
            cell.setOnClickListener { listener?.onEmojiClick(clickedView, variant) }
            row.addView(cell, LinearLayout.LayoutParams(size, size))
        }
        val popup = PopupWindow(row, LinearLayout.LayoutParams.WRAP_CONTENT, size, true)
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable())
        val location = IntArray(2)
        clickedView.getLocationOnScreen(location)
        // The row's left edge lines up with the pressed view, and its top sits one cell height
        // above that view's top.
        popup.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0], location[1] - size)
        popupWindow = popup
    }

    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
    }
}
