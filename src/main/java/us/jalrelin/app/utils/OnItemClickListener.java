/*
 * Generic callback that reports a clicked item together with its position and a string tag.
 */
package us.jalrelin.app.utils;

public interface OnItemClickListener<T> {
    void onItemClick(T item, int position, String tag);
}
