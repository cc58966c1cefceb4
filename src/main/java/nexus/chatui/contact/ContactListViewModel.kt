/*
 * Holds a sectioned contact list for the chat UI and keeps it current. Setting a list type loads
 * contacts from the contact controller in a coroutine and publishes three things: the list, the
 * type, and a map from the first position of each initial letter to that letter. Account, contact
 * and sync events, subscribed at construction, patch the published list in place and republish it.
 * While a sync is running those handlers return early, and when the sync event reports false the
 * current type is loaded again. Search filters whichever list is currently published.
 */
package nexus.chatui.contact

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.contact.ContactController
import nexus.contact.contactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.models.AccountObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class ContactListViewModel : ViewModel() {
    enum class ListType {
        ALL_CONTACTS,
        REGISTERED_CONTACTS,
        REGISTERED_CONTACTS_MULTISELECT
    }

    private val viewModelJob = SupervisorJob()
    /**
     * The last requested list type, read back through getCurrentListType, which falls back to
     * ALL_CONTACTS before any request.
     */
    private val trigger = MutableLiveData<ListType>()
    val mostUsedAccounts = MutableLiveData<List<AccountObject>>()
    /**
     * Starts as false so that the non-null reads in setListType and the update handlers succeed
     * before the first sync event arrives.
     */
    val contactsSyncing = MutableLiveData(false)

    fun getCurrentListType(): ListType {
        return trigger.value ?: ListType.ALL_CONTACTS
    }

    /***
     * Second - ListType,
     * Third - Indexed List (Int to String, eg: Index -> A),
     */
    val contacts =
        MutableLiveData<Triple<List<ContactController.ContactSection.ContactSectionItem>, ListType, Map<Int, String>>>()
    val bag = CompositeDisposable()

    init {
        // All three subscriptions are created once, at construction, and added to bag so that
        // onCleared can dispose them together.
        NCPCore.instance.account.accountChangeEvent
            .subscribe {
                accountUpdates(it)
            }.addTo(bag)

        NCPCore.instance.contactKit.contactChangeEvent
            .subscribe {
                contactUpdates(it)
            }.addTo(bag)

        // Observed on the main thread because the handler assigns contactsSyncing.value directly.
        // When syncing turns false, the current type is fetched again, which picks up the changes
        // the other handlers skipped during the sync.
        NCPCore.instance.contactKit.contactSyncEvent
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                contactsSyncing.value = it
                if (!it) {
                    setListType(getCurrentListType())
                }
            }.addTo(bag)
    }

    fun setListType(type: ListType) {
        trigger.value = type
        // During a sync only the type is stored, and the list is loaded later when the sync-end
        // event calls this method again.
        if (!contactsSyncing.value!!) {
            viewModelScope.launch {
                // true is passed for both registered types and false only for ALL_CONTACTS.
                val list = NCPCore.instance.contactKit.controller.getContactsList(type != ListType.ALL_CONTACTS)
                Log.d("CONTACT_COUNT= ",list.size.toString())
                val mapWithIndexes = buildMapWithIndexes2(list)
                contacts.postValue(Triple(list, type, mapWithIndexes))
            }
        }
    }

    fun search(
        text: String
    ): List<ContactController.ContactSection.ContactSectionItem> {
        // Matches the display name or any entity value, ignoring case, and returns an empty list
        // when nothing has been loaded yet.
        return contacts.value?.first?.filter {
            it.contact.displayName.contains(text, ignoreCase = true) || it.contact.entities.any {
                it.value.contains(text, true)
            }
        } ?: emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
        bag.dispose()
    }

    /**
     * Pairs each index with the uppercased first character of the display name, or "*" for an
     * empty name. distinctBy keeps the first pair for each letter, so the names Anna, Alex, Bob
     * give {0: A, 2: B}.
     */
    suspend fun buildMapWithIndexes2(all: List<ContactController.ContactSection.ContactSectionItem>): Map<Int, String> =
        withContext(Dispatchers.Default) {
            all.mapIndexed { index, contact ->
                if (contact.contact.displayName.isNotEmpty()) index to contact.contact.displayName.first()
                    .uppercaseChar().toString()
                else index to '*'.uppercaseChar().toString()
            }.distinctBy { it.second }.toMap()
        }

    private fun accountUpdates(account: AccountObject) {
        // Skipped during a sync, because the reload at sync end replaces the list anyway.
        if (contactsSyncing.value!!) return
        // Replaces, in each matching contact, the account with the same id, then reposts the same
        // list together with its type and index map.
        contacts.value?.let { pair ->
            val items = pair.first as ArrayList<ContactController.ContactSection.ContactSectionItem>
            items.filter {
                it.contact.accounts.any { it.accountId == account.accountId }
            }.forEach { cs ->
                items.indexOf(cs)
                val cca = cs.contact.accounts.indexOfFirst { it.accountId == account.accountId }
                if (cca != -1) {
                    cs.contact.accounts[cca] = account
                }
            }
            contacts.postValue(Triple(items, pair.second, pair.third))
        }
    }

    private fun contactUpdates(update: NotifyObject<ContactObject>) {
        if (contactsSyncing.value!!) return
        viewModelScope.launch {
            // Each branch edits the published list and reposts it with its type and a rebuilt
            // index map. Nothing is posted when no list has been loaded.
            when (update.type) {
                NotifyType.Create -> {
                    contacts.value?.let {
                        val list =
                            (it.first as ArrayList<ContactController.ContactSection.ContactSectionItem>)
                        val index = list.indexOfFirst { it.contact.id == update.value.id }
                        // Create acts only for a contact id that is not already in the list.
                        if (index == -1) {
                            val accounts = arrayListOf<AccountObject>()
                            // Adds one item per entity that has an account whose status is not
                            // DELETED, so two such entities give two items for the same contact.
                            // If no entity has one, the contact is added once with null account
                            // and entity ids.
                            update.value.entities.forEach { entity ->
                                entity.accounts.firstOrNull { it.status != "DELETED" }?.let { account ->
                                    list.add(
                                        ContactController.ContactSection.ContactSectionItem(
                                            update.value, account.accountId, entity.id
                                        )
                                    )
                                    accounts.add(account)
                                }
                            }
                            if (accounts.isEmpty()) {
                                list.add(
                                    ContactController.ContactSection.ContactSectionItem(
                                        update.value, null, null
                                    )
                                )
                            }
                            // Re-sorted by display name in descending order before the index map
                            // is rebuilt, so the map positions follow the new order.
                            list.sortByDescending { it.contact.displayName }
                            val mapWithIndexes = buildMapWithIndexes2(list)
                            contacts.postValue(Triple(list, it.second, mapWithIndexes))
                        }
                    }
                }

                NotifyType.Update -> {
                    contacts.value?.let {
                        val list =
                            (it.first as ArrayList<ContactController.ContactSection.ContactSectionItem>)
                        val index = list.indexOfFirst { it.contact.id == update.value.id }
                        if (index != -1) {
                            // Only the first item carrying this contact id receives the new
                            // contact object.
                            list[index].contact = update.value
                            list.sortByDescending { it.contact.displayName }
                            val mapWithIndexes = buildMapWithIndexes2(list)
                            contacts.postValue(Triple(list, it.second, mapWithIndexes))
                        }
                    }
                }

                NotifyType.Delete -> {
                    contacts.value?.let {
                        val list =
                            (it.first as ArrayList<ContactController.ContactSection.ContactSectionItem>)
                        val index = list.indexOfFirst { it.contact.id == update.value.id }
                        if (index != -1) {
                            // Removes every item for the contact, since Create can add several
                            // items per contact.
                            list.removeAll { it.contact.id == update.value.id }
                            val mapWithIndexes = buildMapWithIndexes2(list)
                            contacts.postValue(Triple(list, it.second, mapWithIndexes))
                        }
                    }
                }

                else -> {}
            }
        }
    }

    fun loadMostUsed() {
        // postValue lets the result be published from the coroutine without touching the value
        // directly.
        viewModelScope.launch {
            val most = NCPCore.instance.account.getMostUsedAccounts(10)
            mostUsedAccounts.postValue(most)
        }
    }
}
