/*
 * Hides the activity's progress bar and hands finished search results to the contacts adapter, if
 * one exists.
 */
package nexus.chatui.contact

import android.view.View

open class SearchContactsUpdate(
    private val activity: SelectContactActivity,
    private val items: List<SelectItem>
) {
    open fun update() {
        activity.progressBar.visibility = View.GONE
        (activity.contactsAdapter)?.updateContacts(items)
    }
}
