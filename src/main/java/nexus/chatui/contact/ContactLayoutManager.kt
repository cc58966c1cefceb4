/*
 * Lays contacts out vertically and sets the fast scroller's visibility after each layout pass.
 * When the list starts at the top, the scroller shows only if there are more items than fit on
 * screen; an empty layout hides it.
 */
package nexus.chatui.contact

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ContactLayoutManager(private val activity: SelectContactActivity): LinearLayoutManager(activity, VERTICAL, false) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        val firstItem = findFirstVisibleItemPosition()
        when (firstItem) {
            0 -> {
                val lastItem: Int = findLastVisibleItemPosition()
                // For example, rows 0–9 visible means 10 are shown: 25 items shows the scroller
                // and 10 items hides it.
                val itemsShown: Int = lastItem - firstItem + 1
                val itemCount = activity.contactsAdapter!!.itemCount

                activity.fastScroller.visibility = if (itemCount > itemsShown)
                    View.VISIBLE else View.GONE
            }
            -1 -> activity.fastScroller.visibility = View.INVISIBLE
        }

    }
}
