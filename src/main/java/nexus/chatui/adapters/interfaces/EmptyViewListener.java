/*
 * Callbacks that hide or show a list's empty-state view.
 */
package nexus.chatui.adapters.interfaces;

public interface EmptyViewListener {
    void hideEmptyView();
    void showEmptyView();
}
