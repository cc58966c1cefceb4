/*
 * Callbacks for list items; only onItemClick must be implemented, and the other three default to
 * doing nothing.
 */
package nexus.call.utils

interface OnItemClickListener<T, K> {
    fun onItemClick(item: T, position: Int, name: String?)
    fun onItemLongClick(item: T, position: Int) {}
    fun onItemInfoClick(item: T, position: Int) {}
    fun onItemsSelected(selected: List<K>?, newItem: T, select: Boolean) {}
}
