/*
 * Keeps a LiveData list of contact items for a chosen list type, plus a map from list positions to
 * the uppercase first letter that starts each letter group. setListType loads the list from the
 * contact kit's controller in viewModelScope and builds the letter map on Dispatchers.Default.
 * Subscriptions made at construction are delivered on the main thread: they patch the current list
 * when an account or contact changes, reload it when a sync ends, and empty it when all contacts
 * are deleted. While contactsSyncing is true, loads and patches are skipped. onCleared ends the
 * subscriptions held in bag and the coroutines under viewModelJob.
 */
package nexus.chatui.contactlist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.contact.ContactController.ContactSection
import nexus.contact.getContactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class ContactListViewModel : ViewModel() {

    private val viewModelJob = SupervisorJob()
    /**
     * Main-thread scope under a SupervisorJob, so one failing child does not cancel the others; it
     * is cancelled in onCleared and used only by launchDataLoad.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    enum class ListType {
        ALL_CONTACTS,
        REGISTERED_CONTACTS,
        REGISTERED_CONTACTS_MULTISELECT,
    }

    /**
     * Holds the last requested list type, and currentListType falls back to ALL_CONTACTS when none
     * was set.
     */
    private val trigger = MutableLiveData<ListType>()

    val contactsSyncing: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * The triple holds the items, the type they were loaded for, and the letter map keyed by the
     * position of each group's first item.
     */
    val contacts = MutableLiveData<Triple<List<ContactSection.ContactSectionItem>, ListType, Map<Int, String>?>>()

    val bag = CompositeDisposable()

    init {
        NCPCore.instance.getAccount().accountChangeEvent.observeOn(AndroidSchedulers.mainThread()).subscribe({
            accountUpdates(it)
        }, {
            // ignore
        }).addTo(bag)
        NCPCore.instance.getContactKit().contactChangeEvent.observeOn(AndroidSchedulers.mainThread()).subscribe({
            contactUpdates(it)
        }, {
            // ignore
        }).addTo(bag)
        // A false value means the sync has ended, so the current type is reloaded to catch changes
        // that were skipped during the sync.
        NCPCore.instance.getContactKit().contactSyncEvent.observeOn(AndroidSchedulers.mainThread()).subscribe({
            contactsSyncing.value = it
            if (!it) {
                setListType(currentListType)
            }
        }, {

        }).addTo(bag)
        NCPCore.instance.getContactKit().allContactsDeleted.observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Keeps the current type but publishes an empty list and an empty map.
            contacts.postValue(Triple(listOf(), currentListType, mapOf()))
        },{}).addTo(bag)
    }

    val currentListType
        get() = trigger.value ?: ListType.ALL_CONTACTS

    fun setListType(type: ListType) {
        trigger.value = type
        // The !! relies on contactsSyncing starting at false and only ever being set from the
        // Boolean sync event. The trigger is set even while syncing, so the reload after the sync
        // uses the newest type.
        if (!contactsSyncing.value!!) {
            viewModelScope.launch {
                // Both registered types pass true, so they load the same list and differ only in
                // the type carried in the triple.
                val contactsList = NCPCore.instance.getContactKit().controller.getContactsList(type != ListType.ALL_CONTACTS)
                val map = buildMapWithIndexes2(contactsList)
                contacts.value = Triple(contactsList, type, map)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
        bag.dispose()
    }

    fun launchDataLoad() {
        uiScope.launch {
            sortList()
        }
    }

    /**
     * Matches the display name or any entity value, ignoring case, so "an" matches "Anna". Returns
     * an empty list when nothing is loaded yet.
     */
    fun search(text: String): List<ContactSection.ContactSectionItem> {
        return contacts.value?.first?.filter {
            it.contact.displayName.contains(text, true)
                || it.contact.entities.any {
                    it.value.contains(text, true)
                }
        } ?: listOf()
    }

    suspend fun sortList() = withContext(Dispatchers.Default) {
        
    }

    /**
     * Example: the names Bob, Ben, an empty name and Cy give (0,B), (1,B), (2,*) and (3,C).
     * distinctBy keeps the first pair for each letter, giving {0:B, 2:*, 3:C}. A letter that
     * appears again later in the list gets no second key.
     */
    suspend fun buildMapWithIndexes2(all: List<ContactSection.ContactSectionItem>): Map<Int, String> = withContext(Dispatchers.Default) {
        all.mapIndexed { index, contact ->
            val name = contact.contact.displayName
            index to if (name.isNotEmpty())
                name[0].uppercaseChar().toString()
            else
                '*'.uppercaseChar().toString()
        }.distinctBy { it.second }.toMap()
    }

    /**
     * The accounts are replaced inside the existing contact objects, which the old and new lists
     * share. A new list is published so observers see a new value, and the letter map is reused
     * because positions do not change.
     */
    private fun accountUpdates(account: AccountObject) {
        if (!contactsSyncing.value!!) {
            contacts.value?.let { data ->
                val c = if (data.first.isEmpty()) arrayListOf<ContactSection.ContactSectionItem>() else ArrayList(data.first as ArrayList<ContactSection.ContactSectionItem>)
                val find = c.filter {
                    it.contact.accounts.any { acc ->
                        acc.accountId == account.accountId
                    }
                }
                for (modifyObj in find) {
                    val pos = c.indexOf(modifyObj)
                    val index = modifyObj.contact.accounts.indexOfFirst {
                        it.accountId == account.accountId
                    }
                    if (index != -1) {
                        modifyObj.contact.accounts[index] = account
                    }
                }
                contacts.value = Triple(c, data.second, data.third)
            }
        }
    }

    private fun contactUpdates(contact: NotifyObject<ContactObject>) {
        // Changes that arrive during a sync are dropped; the reload when the sync ends picks them
        // up.
        if (!contactsSyncing.value!!) {
            viewModelScope.launch {
                when (contact.type) {
                    NotifyType.Create -> {
                        contacts.value?.let { data ->
                            val c = if (data.first.isEmpty()) arrayListOf<ContactSection.ContactSectionItem>() else ArrayList(data.first as ArrayList<ContactSection.ContactSectionItem>)
                            // A contact that is already listed is not added again, and nothing is
                            // published in that case.
                            var index = c.indexOfFirst { it.contact.id == contact.value.id }
                            if (index == -1) {
                                val accounts = arrayListOf<AccountObject>()
                                // Adds one item per entity that has an account whose status is not
                                // "DELETED", choosing the first such account for that entity.
                                contact.value.entities.forEach { entity ->
                                    val primaryAccount = entity.accounts.firstOrNull { account ->
                                        account.status != "DELETED"
                                    }
                                    primaryAccount?.let {
                                        c.add(ContactSection.ContactSectionItem(
                                            contact = contact.value,
                                            selectedAccountId = primaryAccount.accountId,
                                            selectedEntityId = entity.id
                                        ))
                                        accounts.add(primaryAccount)
                                    }
                                }
                                // A contact with no usable account still gets a single item, with
                                // no account or entity selected.
                                if (accounts.isEmpty()) {
                                    c.add(ContactSection.ContactSectionItem(
                                        contact = contact.value,
                                        selectedAccountId = null,
                                        selectedEntityId = null
                                    ))
                                }
                                // Sorts by display name in descending order, and the map is
                                // rebuilt because positions have shifted.
                                if (c.size > 1) c.sortByDescending { it.contact.displayName }
                                val map = buildMapWithIndexes2(c)
                                contacts.value = Triple(c, data.second, map)
                            }
                        }
                    }
                    NotifyType.Update -> {
                        contacts.value?.let { data ->
                            val c = if (data.first.isEmpty()) arrayListOf<ContactSection.ContactSectionItem>() else ArrayList(data.first as ArrayList<ContactSection.ContactSectionItem>)
                            val index = c.indexOfFirst { it.contact.id == contact.value.id }
                            if (index != -1) {
                                // Replaces the contact object of the first item with this id, then
                                // re-sorts and rebuilds the letter map.
                                c[index].contact = contact.value
                                if (c.size > 1) c.sortByDescending { it.contact.displayName }
                                val map = buildMapWithIndexes2(c)
                                contacts.value = Triple(c, data.second, map)
                            }
                        }
                    }
                    NotifyType.Delete -> {
                        contacts.value?.let { data ->
                            val c = if (data.first.isEmpty()) arrayListOf<ContactSection.ContactSectionItem>() else ArrayList(data.first as ArrayList<ContactSection.ContactSectionItem>)
                            val index = c.indexOfFirst { it.contact.id == contact.value.id }
                            // When the contact is not in the list, nothing is published.
                            if (index != -1) {
                                // Every item of the contact is removed and later items move down,
                                // so the map is rebuilt from the new positions.
                                c.removeAll { it.contact.id == contact.value.id }
                                val map = buildMapWithIndexes2(c)
                                contacts.value = Triple(c, data.second, map)
                            }
                        }
                    }
                    else -> { }
                }
            }
        }
    }
}
