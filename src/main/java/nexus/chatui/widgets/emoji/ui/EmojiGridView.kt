/*
 * Fills a GridView with one emoji text cell per entry, sized from two dimension resources, and
 * routes taps and long presses to the given listeners. Each bind asks VariantEmojiManager which
 * form to show, so a tone picked elsewhere appears once the grid redraws.
 */
package nexus.chatui.widgets.emoji.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import nexus.chatui.R
import nexus.chatui.widgets.emoji.Emoji
import nexus.chatui.widgets.emoji.listeners.OnEmojiClickListener
import nexus.chatui.widgets.emoji.listeners.OnEmojiLongClickListener

/**
 * Grid of emojis, each shown in the skin tone last picked for it. A long press on an emoji with
 * skin tones goes to the long-click listener.
 */
class EmojiGridView(context: Context) : GridView(context) {

    /**
     * Can be called again on the same grid: it replaces the adapter, as EmojiPopup does for the
     * recent page. Returns this for chaining.
     */
    fun init(
        clickListener: OnEmojiClickListener?,
        longClickListener: OnEmojiLongClickListener?,
        emojis: Array<Emoji>,
        variantManager: VariantEmojiManager
    ): EmojiGridView {
        val width = resources.getDimensionPixelSize(R.dimen.emoji_grid_view_column_width)
        val spacing = resources.getDimensionPixelSize(R.dimen.emoji_grid_view_spacing)
        columnWidth = width
        numColumns = AUTO_FIT
        horizontalSpacing = spacing
        verticalSpacing = spacing
        setPadding(spacing, spacing, spacing, spacing)
        clipToPadding = false
        isVerticalScrollBarEnabled = false
        adapter = object : BaseAdapter() {
            override fun getCount() = emojis.size
            override fun getItem(position: Int) = emojis[position]
            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled cells keep their size and layout; only the text and listeners are set
                // on each bind.
                val cell = convertView as? EmojiTextView ?: EmojiTextView(context).apply {
                    layoutParams = AbsListView.LayoutParams(width, width)
                    gravity = Gravity.CENTER
                    // The emoji takes three quarters of the cell; for example, a 48 px column
                    // gives 36 px.
                    emojiSize = width * 3 / 4
                }
                val emoji = variantManager.getVariant(emojis[position])
                cell.text = emoji.unicode
                // The listeners capture the form shown, so a tap sends the toned emoji.
                cell.setOnClickListener { clickListener?.onEmojiClick(it, emoji) }
                cell.setOnLongClickListener {
                    // Checks the base because a toned form has no variants of its own. Returning
                    // false leaves the press unhandled.
                    if (!emoji.base.hasVariants || longClickListener == null) return@setOnLongClickListener false
                    longClickListener.onEmojiLongClick(it, emoji)
                    true
                }
                return cell
            }
        }
        return this
    }
}
