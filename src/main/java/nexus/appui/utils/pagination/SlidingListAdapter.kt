package nexus.appui.utils.pagination

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * [ListAdapter] backed by [SlidingData].
 *
 * Lists provided by [slidingData] are submitted to the adapter, and every item
 * access is reported to [slidingData] before the item is returned.
 *
 * @param config Differ configuration used to calculate changes between list updates.
 */
abstract class SlidingListAdapter<T : Any, VH : RecyclerView.ViewHolder?>(
    config: AsyncDifferConfig<T>,
    val slidingData: SlidingData<T>
) : ListAdapter<T, VH>(config) {
    init {
        val listener: SlidingDataListener<T> = object : SlidingDataListener<T> {
            override fun setCurrentList(list: List<T>, commitCallback: Runnable) {
                // commitCallback runs only after the differ commits, when currentList holds this
                // list.
                submitList(list, commitCallback)
            }
        }
        // Registered in init so every list from slidingData reaches this adapter.
        slidingData.listener = listener
    }

    override fun getItem(position: Int): T {
        // Reports the access with currentList, so positions match the list already committed, not
        // a pending one.
        slidingData.getItem(currentList, position)
        return super.getItem(position)
    }
}
