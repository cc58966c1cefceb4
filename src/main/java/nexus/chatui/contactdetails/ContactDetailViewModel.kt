/*
 * Backs a contact detail screen by holding LiveData for the contact, the chat account linked to it
 * and the DM channel with that account, each filled by coroutines on viewModelScope through
 * postValue. The one-shot actions (creating a DM, deleting a call message, deleting a contact)
 * each return a new liveData builder that emits loading and then success or error. The init block
 * subscribes to account-change and channel-update streams, filtered against whatever account and
 * channel are held at event time, and onCleared disposes those subscriptions. The mainNumber
 * setter only works after the contact has loaded, because it searches the contact's entities.
 */
package nexus.chatui.contactdetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.utils.Resource
import nexus.chat.chatKit
import nexus.chat.methods.message.MessageDelete
import nexus.chat.models.ChannelObject
import nexus.chatui.utils.PhoneNumUtils
import nexus.contact.contactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.models.AccountObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class ContactDetailViewModel : ViewModel() {
    // Selecting a number switches the shown account to the one linked to that number
    var mainNumber: String? = null
        set(value) {
            // Assigning the same number again does nothing, so no lookup is repeated.
            if (value != field) {
                field = value
                // With no loaded contact the number is stored but no account lookup runs, and
                // loading the contact later does not re-run it.
                if (contact.value?.data != null) {
                    viewModelScope.launch {
                        // found is non-null whenever the first entity whose value equals the
                        // number has an account, even if that account is already shown and nothing
                        // is posted. It is null when the number is null, no entity matches, or the
                        // entity has no accounts.
                        val found = value?.let { phone ->
                            contact.value?.data?.entities?.firstOrNull { it.value == phone }?.accounts?.firstOrNull()
                                ?.let { accountFound ->
                                    if (accountFound.accountId != account.value?.accountId) {
                                        account.postValue(accountFound)
                                    }
                                }
                        }

                        // Each case that finds no account clears the shown account.
                        if (found == null) {
                            account.postValue(null)
                        }
                    }
                }
            }
        }

    private val callHistoryTrigger = MutableLiveData<String?>()

    //To show channel dm details
    val channel = MutableLiveData<ChannelObject?>()

    //To show account detail (chat profile)
    val account = MutableLiveData<AccountObject?>()


    //for contact detail
    val contact = MutableLiveData<Resource<ContactObject>>()
    /**
     * Holds the two subscriptions made in init so onCleared can release them together.
     */
    val bag = CompositeDisposable()
    var callNumber: String? = null

    init {
        // The filter compares against account.value when each event arrives, so after loadAccount
        // switches accounts only the new account's changes pass.
        NCPCore.instance.account.accountChangeEvent.filter { it.accountId == account.value?.accountId }
            .subscribe { accountUpdate(it) }.addTo(bag)

        // As with accounts, only updates for the channel held at event time reach channelUpdate.
        NCPCore.instance.chatKit.channelUpdates.filter { it.value.channelId == channel.value?.channelId }
            .subscribe { channelUpdate(it) }.addTo(bag)
    }

    override fun onCleared() {
        bag.dispose()
        super.onCleared()
    }

    fun createDm(accountId: String): LiveData<Resource<ChannelObject>> {
        // Every call builds a separate LiveData whose block runs on Dispatchers.Default once
        // observed, emitting loading first so the UI can show progress.
        return liveData(Dispatchers.Default) {
            emit(Resource.loading(null))
            val result = NCPCore.instance.chatKit.channel.createDMAsync(accountId)
            if (result != null) {
                emit(Resource.success(result))
            } else {
                emit(Resource.error("createDM error", null))
            }
        }
    }

    fun createDmByNumber(number: String): LiveData<Resource<ChannelObject>> {
        return liveData(Dispatchers.Default) {
            emit(Resource.loading(null))
            val countryCode = PhoneNumUtils.getCountryCodeOrDefault(number)
            try {
                val result = NCPCore.instance.chatKit.channel.createDMAsync(number, countryCode)
                if (result != null) {
                    emit(Resource.success(result))
                } else {
                    emit(Resource.error("createDM error", null))
                }
            } catch (ex: Exception) {
                // A thrown exception and a null result produce the same error message, so
                // observers cannot tell them apart.
                emit(Resource.error("createDM error", null))
            }
        }
    }

    fun deleteCall(channelId: String, messageId: Long): LiveData<Resource<MessageDelete.Response>> {
        return liveData(Dispatchers.Default) {
            emit(Resource.loading(null))
            try {
                val result = NCPCore.instance.chatKit.message.requestDeleteMessageAsync(channelId, arrayOf(messageId.toString()), false)
                if (result != null) {
                    emit(Resource.success(result))
                } else {
                    emit(Resource.error("Delete call error", null))
                }
            } catch (ex: Exception) {
                emit(Resource.error("Delete call error", null))
            }
        }
    }

    fun deleteContact(localId: String): LiveData<Resource<Boolean>> {
        return liveData(Dispatchers.Default) {
            emit(Resource.loading(null))
            try {
                val result = NCPCore.instance.contactKit.controller.deleteContactAsync(localId)
                // A false result from the delete is reported as an error rather than as
                // success(false).
                if (result) {
                    emit(Resource.success(result))
                } else {
                    emit(Resource.error("Delete Contact error", null))
                }
            } catch (ex: Exception) {
                emit(Resource.error("Delete Contact error", null))
            }
        }
    }

    /**
     * Both ids may be given, and then both lookups post in turn. Because postValue can coalesce
     * values that are posted close together, the channelId result is the one that remains.
     */
    private fun loadDm(accountId: String?, channelId: String?) {
        viewModelScope.launch {
            accountId?.let { accId ->
                val dm = NCPCore.instance.chatKit.channel.findDmByAccountIdAsync(accId)
                channel.postValue(dm)
            }
            channelId?.let { chId ->
                val dm = NCPCore.instance.chatKit.channel.getByChannelIdSync(chId)
                channel.postValue(dm)
            }
        }
    }

    fun loadContact(contactId: String) {
        viewModelScope.launch {
            // Loading is posted before the lookup. If the lookup returns quickly, postValue may
            // coalesce the two values, so observers might only see the final result.
            contact.postValue(Resource.loading(null))
            val contactResult = NCPCore.instance.contactKit.controller.getContactByIdSync(contactId)
            if (contactResult != null) {
                contact.postValue(Resource.success(contactResult))
            } else {
                contact.postValue(Resource.error("contact not found", null))
            }
        }
    }

    fun loadContactWithAccountId(accountId: String) {
        viewModelScope.launch {
            contact.postValue(Resource.loading(null))
            val contactResult = NCPCore.instance.contactKit.controller.findContact(accountId)
            if (contactResult != null) {
                contact.postValue(Resource.success(contactResult))
            } else {
                contact.postValue(Resource.error("contact with accountId not found", null))
            }
        }
    }

    /**
     * The account fetch and loadDm run in separate coroutines, so account and channel may arrive
     * in either order.
     */
    fun loadAccount(accountId: String) {
        viewModelScope.launch {
            val accountResult = NCPCore.instance.account.getAccountByIdSync(accountId)
            account.postValue(accountResult)
        }
        loadDm(accountId, null)
    }

    fun loadChannel(channelId: String) {
        loadDm(null, channelId)
    }

    fun loadCallHistory(channelId: String?) {
        // This uses setValue, so it must be called on the main thread. Repeating the current id
        // leaves the trigger untouched and does not re-notify observers.
        if (callHistoryTrigger.value != channelId) {
            callHistoryTrigger.value = channelId
        }
    }

    /**
     * Replaces the shown account with the pushed object as it stands.
     */
    private fun accountUpdate(account: AccountObject) {
        this.account.postValue(account)
    }

    private fun channelUpdate(update: NotifyObject<ChannelObject>) {
        when (update.type) {
            // Create and Delete notifications are ignored, so a deleted channel stays shown until
            // something else replaces it.
            NotifyType.Create -> {}
            NotifyType.Update -> {
                channel.postValue(update.value)
            }

            NotifyType.Delete -> {}
        }
    }
}
