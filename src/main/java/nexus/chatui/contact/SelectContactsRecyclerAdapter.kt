/*
 * Binds SelectItem rows to reusable RowContactItem views and turns taps into OnItemClickListener
 * calls according to listType. updateContacts swaps in the whole list. Each bind resolves one
 * account per row, which drives the avatar, the number, the check state and the click target. Two
 * id lists decide the checkbox: existAccountIds marks accounts already present as checked and
 * disabled, and selectedIds holds multiselect picks that row clicks change in place.
 * getTextToShowInBubble supplies the fast scroller's letter.
 */
package nexus.chatui.contact

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.Locale

import nexus.appui.utils.RecyclerViewFastScroller
import nexus.chatui.adapters.interfaces.EmptyViewListener
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.widgets.rows.RowContactItem
import nexus.core.NCPCore
import nexus.core.extentions.toDisplayNumber

class SelectContactsRecyclerAdapter(
    val activity: Activity,
    var listType: ContactListViewModel.ListType,
    var emptyViewListener: EmptyViewListener?,
    var onItemClickListener: OnItemClickListener<Any>
): RecyclerView.Adapter<SelectContactsRecyclerAdapter.ViewHolder>(),
    RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * When non-null, checkboxes are shown and matching rows are disabled at half opacity; when
     * null, checkboxes stay hidden.
     */
    var existAccountIds: ArrayList<String>? = null
    var allContacts = listOf<SelectItem>()
    /**
     * Row clicks change this list in place, and it is passed to onItemsSelected by reference, so
     * the listener sees this same list.
     */
    var selectedIds = arrayListOf<String>()

    init {
        setHasStableIds(false)
    }

    override fun getItemCount(): Int {
        return allContacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(RowContactItem(activity, 60))
    }
    /**
     * Returning true lets RecyclerView reuse a holder even when its view still has transient
     * state, such as a running animation.
     */
    override fun onFailedToRecycleView(holder: ViewHolder): Boolean = true

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.unBind()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The bind-time position is captured by the row's click lambda and is what the listener
        // receives.
        holder.bind(allContacts[position], position)
    }

    override fun getTextToShowInBubble(pos: Int): String {
        var name = ""
        if (listType == ContactListViewModel.ListType.ALL_CONTACTS) {
            // Returns the upper-cased first letter of the contact's display name, or else the
            // account's; for example, "maria" gives "M". Other list types and empty names give "".
            if (itemCount > 0 && pos >= 0) {
                val firstName =
                    allContacts[pos].contact?.displayName ?: allContacts[pos].account?.displayName
                if (!firstName.isNullOrEmpty())
                    name = firstName[0].toString().uppercase(Locale.ROOT)
            }
        }
        return name
    }

    /**
     * Replaces the list wholesale and redraws every row; an empty list shows the empty view
     * instead of hiding it.
     */
    fun updateContacts(contacts: List<SelectItem>) {
        allContacts = contacts

        if(contacts.isNotEmpty()) emptyViewListener?.hideEmptyView()
        else emptyViewListener?.showEmptyView()

        notifyDataSetChanged()

    }

    inner class ViewHolder(val view: RowContactItem): RecyclerView.ViewHolder(view) {
        fun bind(contact: SelectItem, position: Int) {
            // Name parts come from the contact when there is one, otherwise from the bare account.
            val firstName = contact.contact?.firstName ?: contact.account?.firstName
            val lastName = contact.contact?.lastName ?: contact.account?.lastName
            view.setFullName(firstName, lastName)

            view.avatarImg.state.visibility = View.GONE

            // Account Object nullable
            val acc = contact.contact?.accounts?.find {
                it.accountId == contact.selectedAccountId
            } ?: contact.contact?.accounts?.firstOrNull() ?: contact.account
            // acc is the contact's account whose id equals selectedAccountId, else its first
            // account, else the row's bare account.
            if(acc != null) {
                view.avatarImg.showAvatar(acc, true)
                view.nameLyt.showCategory(acc)
            } else {
                contact.contact?.let { view.avatarImg.showAvatar(it, true) }
            }
            // With no account, the contact's first entity is shown. Otherwise the number
            // findNumber gives for that account is shown, falling back to the first entity.
            view.numberTv.text = if (acc == null) {
                contact.contact?.entities?.firstOrNull()?.value?.toDisplayNumber()

            } else {
                (contact.contact?.findNumber(acc.accountId)?.value ?: contact.contact?.entities?.firstOrNull()?.value)?.toDisplayNumber()
            }
            // Holders are reused, so the check state is reset on every bind; otherwise an earlier
            // row's check would carry over.
            view.check.visibility = View.GONE
            view.check.setChecked(false,  false)
            existAccountIds?.let { ids ->
                view.check.visibility = View.VISIBLE
                if (acc == null) {
                    if (contact.contact!!.accounts.size == 1 && ids.contains(
                            contact.contact!!.accounts.first().accountId)) {
                        view.isEnabled = false
                        view.alpha = 0.5f
                        view.check.setChecked(true, false)
                    } else {
                        view.isEnabled = true
                        view.alpha = 1f
                        view.check.setChecked(false, false)
                    }
                    for (account in contact.contact!!.accounts) {
                        if (ids.contains(account.accountId)) {
                            view.check.visibility = View.VISIBLE
                            view.check.setChecked(true, false)
                            break
                        } else {
                            view.check.visibility = View.GONE
                            view.check.setChecked(false, false)
                        }
                    }
                } else {
                    // An account already present is checked, disabled and dimmed so it cannot be
                    // picked again; any other account row is re-enabled at full opacity.
                    if (ids.contains(acc.accountId)) {
                        view.isEnabled = false
                        view.alpha = 0.5f
                        view.check.setChecked(true, false)
                    } else {
                        view.isEnabled = true
                        view.alpha = 1f
                        view.check.setChecked(false, false)
                    }
                }
            } ?: (kotlin.run { view.check.visibility = View.GONE })

            // This runs after the existAccountIds handling, so a multiselect pick stays checked
            // when the row is rebound while scrolling.
            if(selectedIds.contains(acc?.accountId)) {
                view.check.visibility = View.VISIBLE
                view.check.setChecked(true, false)
            }

            view.setOnClickListener {
                // Ignores taps on a row whose holder has no adapter position, for example while it
                // is being removed.
                if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    when (listType) {
                        ContactListViewModel.ListType.REGISTERED_CONTACTS -> {
                            if (acc != null) {
                                // Tapping the signed-in user's own account does nothing, here and
                                // in multiselect.
                                if (acc.accountId != NCPCore.getInstance().currentAccount?.accountId) {
                                    onItemClickListener.onItemClick(
                                        acc,
                                        position,
                                        acc.displayName
                                    )
                                }
                            }
                        }
                        ContactListViewModel.ListType.REGISTERED_CONTACTS_MULTISELECT -> {
                            if (acc != null && acc.accountId != null) {
                                if (acc.accountId != NCPCore.getInstance().currentAccount?.accountId) {
                                    // Toggles the pick and reports it; the third argument is false
                                    // when adding and true when removing.
                                    if (!selectedIds.contains(acc.accountId)) {
                                        selectedIds.add(acc.accountId!!)
                                        view.check.setChecked(true, true)
                                        view.check.visibility = View.VISIBLE
                                        onItemClickListener.onItemsSelected(
                                            selectedIds,
                                            acc,
                                            false
                                        )
                                    } else {
                                        selectedIds.remove(acc.accountId!!)
                                        view.check.visibility = View.GONE
                                        view.check.setChecked(false, true)
                                        onItemClickListener.onItemsSelected(selectedIds, acc, true)
                                    }
                                }
                            }
                        }
                        // The whole contact is passed so the listener can read its name and phone;
                        // a bare account is passed instead when there is no contact. Other list
                        // types ignore taps.
                        ContactListViewModel.ListType.ALL_CONTACTS -> {
                            if (contact.contact != null) {
                                onItemClickListener.onItemClick(contact.contact!!, position, contact.contact!!.displayName)
                            } else {
                                contact.account?.let {
                                    onItemClickListener.onItemClick(it, position, it.displayName)
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }

        fun unBind() {
            // Cancels any pending Glide avatar load when the row is recycled, so a late image
            // cannot land on the reused view.
            Glide.with(activity).clear(view.avatarImg)
        }
    }
}
