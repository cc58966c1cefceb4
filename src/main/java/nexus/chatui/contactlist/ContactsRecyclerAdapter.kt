/*
 * Lists contact section items with a name, avatar, number and check mark, and turns row taps into
 * either click reports or a multi-select over each contact's first account, depending on listType.
 * updateContacts replaces the whole list and tells the optional empty-view listener whether to
 * show its placeholder. existAccountIds marks contacts that already have an account in that set,
 * and selectedIds holds the account ids the user picked. Every bind reads both, so changes made
 * outside a tap need a redraw to show. The fast scroller asks getTextToShowInBubble for an index
 * letter.
 */
package nexus.chatui.contactlist

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import nexus.appui.utils.RecyclerViewFastScroller.BubbleTextGetter
import nexus.chatui.adapters.interfaces.EmptyViewListener
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.contactlist.ContactListViewModel.ListType
import nexus.chatui.widgets.rows.RowContactItem
import nexus.contact.ContactController.ContactSection
import nexus.core.NCPCore
import nexus.core.extentions.toDisplayNumber

class ContactsRecyclerAdapter(
    val activity: Activity,
    var listType: ListType,
    var emptyViewListener: EmptyViewListener?,
    var onItemClickListener: OnItemClickListener<Any>,
) : RecyclerView.Adapter<ContactsRecyclerAdapter.ViewHolder>(), BubbleTextGetter {

    var allContacts: List<ContactSection.ContactSectionItem> = emptyList()
    /**
     * When non-null, a contact with any account listed here shows a checked mark, and a
     * single-account contact listed here is disabled.
     */
    var existAccountIds: ArrayList<String>? = null
    /**
     * Filled by row taps in selection mode with first-account ids; the listener receives this same
     * list on every change.
     */
    var selectedIds = ArrayList<String>()

    init {
        setHasStableIds(false)
    }

    inner class ViewHolder(val view: RowContactItem) : RecyclerView.ViewHolder(view) {

        fun bind(sectionItem: ContactSection.ContactSectionItem, position: Int) {
            val contactObject = sectionItem.contact

            // Prefers the account the section item points at, else the contact's first account;
            // null when the contact has no accounts.
            val selAcc =
                contactObject.accounts.find { acc -> acc.accountId == sectionItem.selectedAccountId } ?: contactObject.accounts.firstOrNull()

            // Number source order: the entity the item selected, then the number tied to the
            // chosen account, then the first entity. For example, with no selected entity and an
            // account whose number is not found, the first entity's value is used.
            var number =
                sectionItem.contact.entities.find { entity -> entity.id == sectionItem.selectedEntityId }?.value ?: (selAcc?.accountId?.let {
                contactObject.findNumber(it)?.value ?: contactObject.entities.firstOrNull()?.value
            } ?: contactObject.entities.firstOrNull()?.value)?.toDisplayNumber()

            view.setFullName(contactObject.firstName, contactObject.lastName)
            // A contact with no first or last name is shown by its number instead.
            if (contactObject.firstName.isNullOrEmpty() && contactObject.lastName.isNullOrEmpty()) {
                view.setFullName(null, number)
            }
            view.avatarImg.state.setVisibility(View.GONE)
            view.nameLyt.categoryImg.setVisibility(View.GONE)
            if (selAcc != null) {
                view.avatarImg.showAvatar(selAcc, true)
                view.nameLyt.showCategory(selAcc)
            } else view.avatarImg.showAvatar(contactObject, true)

            view.numberTv.text = number?.toDisplayNumber() ?: ""

            view.check.setVisibility(View.GONE)
            // Only a contact whose single account is listed is greyed out; a contact with two
            // accounts, one of them listed, stays enabled but still gets the check.
            if (existAccountIds != null) {
                if (contactObject.accounts.size == 1 && existAccountIds!!.contains(contactObject.accounts.first().accountId)) {
                    view.setEnabled(false)
                    view.setAlpha(0.5f)
                } else {
                    view.setEnabled(true)
                    view.setAlpha(1.0f)
                }

                // Check all accounts of the contact
                for (account in contactObject.accounts) {
                    if (existAccountIds!!.contains(account.accountId)) {
                        view.check.setVisibility(View.VISIBLE)
                        view.check.setChecked(true, false)
                        break
                    } else {
                        view.check.setVisibility(View.GONE)
                        view.check.setChecked(false, false)
                    }
                }
            }

            // User selection is checked after the existing-account pass so it can turn the mark
            // on; it clears the mark only when no account of the contact is in existAccountIds, so
            // those checks stay intact.
            if (selectedIds.contains(contactObject.accounts.firstOrNull()?.accountId ?: "")) {
                view.check.setVisibility(View.VISIBLE)
                view.check.setChecked(true, false)
            } else if (existAccountIds?.let { ids -> contactObject.accounts.any { ids.contains(it.accountId) } } != true) {
                view.check.setChecked(false, false)
            }

            view.setOnClickListener {
                // Ignores taps on a row that has been removed from the adapter; the reported
                // position is the one captured at bind time.
                if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    if (listType == ListType.ALL_CONTACTS) onItemClickListener.onItemClick(sectionItem, position, contactObject.displayName)
                    else {
                        if (contactObject.accounts.size > 0) {
                            val id = contactObject.accounts.first().accountId
                            if (listType == ListType.REGISTERED_CONTACTS) { // report the clicked contact
                                onItemClickListener.onItemClick(sectionItem, position, contactObject.displayName)
                            } else { // toggle selection of the contact's first account
                                // The signed-in account cannot be selected, so tapping one's own
                                // contact does nothing.
                                if (id != NCPCore.getInstance().getCurrentAccount()?.accountId) {
                                    if (!selectedIds.contains(id)) {
                                        selectedIds.add(id)
                                        view.check.setChecked(true, true)
                                        view.check.setVisibility(View.VISIBLE)
                                        onItemClickListener.onItemsSelected(selectedIds, contactObject, false)
                                    } else {
                                        selectedIds.remove(id)
                                        view.check.setChecked(false, true)
                                        view.check.setVisibility(View.GONE)
                                        // The final flag is true when the tap removed the id and
                                        // false when it added it.
                                        onItemClickListener.onItemsSelected(selectedIds, contactObject, true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        fun unBind() {
            Glide.with(activity).clear(view.avatarImg)
        }
    }

    override fun getItemCount(): Int {
        return allContacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(RowContactItem(activity, 60))
    }

    /**
     * Returning true lets RecyclerView recycle a holder even when its view still has transient
     * state, such as a running animation.
     */
    override fun onFailedToRecycleView(holder: ViewHolder): Boolean {
        return true
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Cancels any pending avatar load so it cannot land in the row after reuse.
        holder.unBind()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(allContacts[position], position)
    }

    override fun getTextToShowInBubble(pos: Int): String {
        var text = ""
        // Only the all-contacts list shows a letter; other list types and empty names give an
        // empty bubble.
        if (listType == ListType.ALL_CONTACTS && itemCount > 0 && pos >= 0) {
            val name = allContacts[pos].contact.displayName
            if (name.isNotEmpty()) text = "${name[0]}".uppercase()
        }
        return text
    }

    fun updateContacts(contacts: List<ContactSection.ContactSectionItem>) {
        this.allContacts = contacts

        if (emptyViewListener != null) {
            if (contacts.isNotEmpty()) emptyViewListener!!.hideEmptyView()
            else emptyViewListener!!.showEmptyView()
        }

        // A full refresh is used because the new list is not compared against the old one.
        notifyDataSetChanged()
    }
}
