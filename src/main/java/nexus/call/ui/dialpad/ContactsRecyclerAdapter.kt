/*
 * Shows contact section items as RowCallContact rows in a RecyclerView, calls listener with the
 * tapped item, and gives the fast scroller the uppercase first letter of a row's display name.
 * updateContacts replaces the whole list and rebinds every row. Each bind picks an account, an
 * avatar and a number for its row. When a row is recycled, its Glide avatar request is cleared so
 * a late image cannot land in a reused row.
 */
package nexus.call.ui.dialpad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Locale
import nexus.appui.utils.RecyclerViewFastScroller
import nexus.call.ui.views.RowCallContact
import nexus.contact.ContactController.ContactSection.ContactSectionItem
import nexus.core.extentions.internationalNumber
import nexus.core.extentions.toDisplayNumber

class ContactsRecyclerAdapter(
    val activity: Activity,
    var listener: (item: ContactSectionItem) -> Unit,
) : RecyclerView.Adapter<ContactsRecyclerAdapter.ViewHolder>(), RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * Read by position in every callback, so replace it through updateContacts so the change
     * notification goes out with it.
     */
    var allContacts: List<ContactSectionItem> = listOf()

    init {
        setHasStableIds(false)
    }

    override fun getItemCount(): Int {
        return allContacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(RowCallContact(activity, 60))
    }

    /**
     * Returning true lets RecyclerView reuse a holder even when transient state, such as a running
     * animation, blocked normal recycling.
     */
    override fun onFailedToRecycleView(holder: ViewHolder): Boolean {
        return true
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.unBind()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(allContacts[position], position)
    }

    /**
     * Returns an empty string when the list is empty, pos is negative or the display name is
     * empty; for example "anna" gives "A".
     */
    override fun getTextToShowInBubble(pos: Int): String {
        var value = ""
        if (itemCount > 0 && pos >= 0) {
            val contactObject = allContacts[pos].contact
            if (contactObject.displayName.isNotEmpty()) {
                value = contactObject.displayName[0].toString().uppercase(Locale.ROOT)
            }
        }
        return value
    }

    fun updateContacts(contacts: List<ContactSectionItem>) {
        allContacts = contacts
        notifyDataSetChanged()
    }

    inner class ViewHolder(val view: RowCallContact) : RecyclerView.ViewHolder(view) {

        fun bind(sectionItem: ContactSectionItem, position: Int) {
            with(view) {
                val contactObject = sectionItem.contact

                setFirstName(contactObject.firstName)
                setLastName(contactObject.lastName)

                avatarImg.state.visibility = View.GONE
                // Uses the account whose id matches selectedAccountId, then the first account, and
                // is null when the contact has none; only a registered account's avatar is shown,
                // otherwise the contact's.
                val accountObject = contactObject.accounts.find {
                    it.accountId == sectionItem.selectedAccountId
                } ?: contactObject.accounts.firstOrNull()

                if (accountObject != null && accountObject.isRegistered) {
                    avatarImg.showAvatar(accountObject, true)
                } else {
                    avatarImg.showAvatar(contactObject, true)
                }

                // Selected entity first, then the account's number, then the first entity
                numberTv.text = (
                    contactObject.entities
                        .find { it.id == sectionItem.selectedEntityId }
                        ?.value
                        ?.toDisplayNumber()
                        ?: accountObject?.accountId?.let { contactObject.findNumber(it)?.value }
                        ?: contactObject.entities.firstOrNull()?.value?.internationalNumber()
                    )

                check.visibility = View.GONE
                setOnClickListener {
                    // Skips taps on a row that has already left the adapter's layout, for example
                    // during a data change.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    listener(sectionItem)
                }
            }
        }

        fun unBind() {
            Glide.with(activity).clear(view.avatarImg)
        }
    }
}
