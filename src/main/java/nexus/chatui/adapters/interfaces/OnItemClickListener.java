package nexus.chatui.adapters.interfaces;

import java.util.ArrayList;

/**
 * Listener for clicks on list items.
 *
 * @param <T> item type
 */
public interface OnItemClickListener<T> {
    /**
     * Only onItemClick must be implemented; the other callbacks default to doing nothing.
     */
    void onItemClick(T item, int position,String type);
    default void onItemLongClick(T item, int position){};
    default void OnItemInfoClick(T item, int position){};
    default void onItemsSelected(ArrayList<String> userIds,T item,boolean selected){};
}
