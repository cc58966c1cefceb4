/*
 * Hands existing-account ids to the contacts adapter, then redraws every row.
 */
package nexus.chatui.contact

internal fun SelectContactActivity.refreshContactAdapters() {
    contactsAdapter?.existAccountIds = existAccountIds
    contactsAdapter?.notifyDataSetChanged()
}
