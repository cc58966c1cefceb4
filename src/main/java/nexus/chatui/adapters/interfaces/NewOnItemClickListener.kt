package nexus.chatui.adapters.interfaces

//A universal handler for all classes containing data in the list.
interface NewOnItemClickListener<T : Any?> {

    /**
     * Only this method must be implemented. The other three default to doing nothing.
     */
    fun onItemClick(item: T, position: Int, name: String?)
    fun onItemLongClick(item: T, position: Int) {}
    fun onItemInfoClick(item: T, position: Int) {}
    fun onItemsSelected(selected: List<String>?, newItem: T, select: Boolean) {}
}
