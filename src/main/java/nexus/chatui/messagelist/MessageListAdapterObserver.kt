/*
 * Watches the message list adapter for inserts. It keeps the view at the top when one item arrives
 * there, and rebinds the row just after any inserted range.
 */
package nexus.chatui.messagelist

import androidx.recyclerview.widget.RecyclerView

internal class MessageListAdapterObserver(
    private val fragment: MessageListFragment,
    private val adapter: MessageListFragment.MessageListAdapter
) : RecyclerView.AdapterDataObserver() {

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        super.onItemRangeInserted(positionStart, itemCount)
        val layoutManager = fragment.layoutManager
        val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        // Stay at the top when a single new message arrives while the user is near it
        if (positionStart == 0 && firstVisible <= 2 && itemCount == 1) {
            fragment.layoutManager.scrollToPosition(0)
        }
        // Example: one item inserted at 0 gives nextPosition 1, which is rebound only if the list
        // now holds at least two items.
        val nextPosition = positionStart + itemCount
        if (nextPosition > 0 && nextPosition < adapter.currentList.size)
            adapter.notifyItemChanged(nextPosition)
    }
}
