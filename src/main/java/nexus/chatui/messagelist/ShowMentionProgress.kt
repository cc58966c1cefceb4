/*
 * Shows the fragment's progress dialog; handleMentionAccount dismisses it.
 */
package nexus.chatui.messagelist

internal fun MessageListFragment.showMentionProgress() {
    progressDialog.show()
}
