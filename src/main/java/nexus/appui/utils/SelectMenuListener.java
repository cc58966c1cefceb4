/*
 * Menu selection callback; only onItemClick(int) must be implemented, and the other callbacks do
 * nothing by default.
 */
package nexus.appui.utils;

public interface SelectMenuListener {

    void onItemClick(int position);

    default void onItemClick(int position, String text){

    }

    default void onEmojiClick(String position, Boolean isInput) {

    }

}
