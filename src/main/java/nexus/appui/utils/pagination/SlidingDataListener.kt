/*
 * Callback that takes a new list; SlidingListAdapter passes it to submitList along with the
 * Runnable.
 */
package nexus.appui.utils.pagination

interface SlidingDataListener<T> {
    fun setCurrentList(list: List<T>, commitCallback: Runnable)
}
