/*
 * The view model loads the contact list in viewModelScope and builds a map from first index to
 * upper-cased initial on the Default dispatcher. It posts the list and the map together to
 * contacts. search then filters that posted list for contacts with any entity value containing the
 * text, ignoring case. init starts a new load on every call while contactsSyncing is false.
 */
package nexus.call.ui.dialpad

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.contact.ContactController
import nexus.contact.getContactKit
import nexus.core.NCPCore

class DialPadSearchViewModel : ViewModel() {
    val contactsSyncing: MutableLiveData<Boolean> = MutableLiveData<Boolean>(false)
    val contacts: MutableLiveData<Pair<List<ContactController.ContactSection.ContactSectionItem>, Map<Int, String>>> = MutableLiveData()

    fun init() {
        if (!this.contactsSyncing.value!!) {
            viewModelScope.launch {
                val contactList = getContactKit(NCPCore.getInstance())
                    .controller
                    .getContactsList(false)
                Log.d("DialPadSearchViewModel", "CONTACT_COUNT = " + contactList.size)
                val map = this@DialPadSearchViewModel.buildMapWithIndexes2(contactList)
                this@DialPadSearchViewModel.contacts.postValue(Pair(contactList, map))
            }
        }
    }

    fun search(text: String): List<ContactController.ContactSection.ContactSectionItem> {
        // Before the first posted pair arrives, value is null and search returns an empty list.
        val pair = this.contacts.value
        if (pair != null) {
            val list = pair.first
            return list.filter { item ->
                item.contact.entities.any { entity ->
                    entity.value.contains(text, true)
                }
            }
        }
        return listOf()
    }

    // Maps the first index of each upper-cased initial ('*' for empty names) to that initial.
    suspend fun buildMapWithIndexes2(all: List<ContactController.ContactSection.ContactSectionItem>): Map<Int, String> = withContext(Dispatchers.Default) {
        all.mapIndexed { index, item ->
            Pair(index, item.contact.displayName.let {
                if (it.isNotEmpty()) it[0] else '*'
            }.uppercaseChar().toString())
        }.distinctBy {
            it.second
        }.toMap()
    }
}
