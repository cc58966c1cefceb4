/*
 * Keeps the local contact store in step with the server and gives the app ways to read and change
 * contacts. At construction it stores itself in core storage and registers one subscription object
 * per contact notification type, plus a "Contact" update stream, each holding this controller. The
 * internal methods take the params of each notification type and write to the database, then fire
 * events on the contact kit. Outgoing operations send a network request and apply the change
 * locally only when a result comes back, reporting through a callback, an Rx Observable or a
 * resumed coroutine. Reads run database blocks in a transaction, or hand an Observable emitter to
 * a block.
 */
package nexus.contact

import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.ArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.contact.methods.AddContact
import nexus.contact.methods.ContactAccountDeletedNotify
import nexus.contact.methods.ContactDeleteAllNotify
import nexus.contact.methods.ContactDeleteNotify
import nexus.contact.methods.ContactJoinedNotify
import nexus.contact.methods.ContactPhoneChangedNotify
import nexus.contact.methods.ContactPhoneRemovedNotify
import nexus.contact.methods.ContactSyncNotify
import nexus.contact.methods.ContactSynchronization
import nexus.contact.methods.DeleteAllContacts
import nexus.contact.methods.DeleteContact
import nexus.contact.methods.GetContacts
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactEntityObject
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.PageRequest
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * Controller for contacts, built once per core. Registration happens in init, so building a second
 * instance replaces the first one's subscription entries, because they are map assignments keyed
 * by method name.
 */
class ContactController(core: NCPCore) : AnyController(core) {
    var countryCode = "TJ"
    /**
     * Time in milliseconds of the last full fetch started by syncContacts. It is null until the
     * first fetch and limits later fetches to one every two minutes.
     */
    private var lastGetContacts: Long? = null
    /**
     * Largest number of contacts sent in one synchronization request.
     */
    private var syncContactsSize = 100

    init {
        core.storage.set("ContactController", this)

        // Each key is the method name read from a new notification instance. The value is a
        // subscription built with the network and this controller.
        core.network.subscriptions[ContactSyncNotify().method] = ContactSyncSubscription(core.network, this)
        core.network.subscriptions[ContactDeleteNotify().method] = ContactDeleteSubscription(core.network, this)
        core.network.subscriptions[ContactDeleteAllNotify().method] = ContactDeleteAllSubscription(core.network, this)
        core.network.subscriptions[ContactAccountDeletedNotify().method] = ContactAccountDeletedSubscription(core.network, this)
        core.network.subscriptions[ContactJoinedNotify().method] = ContactJoinedSubscription(core.network, this)
        core.network.subscriptions[ContactPhoneChangedNotify().method] = ContactPhoneChangedSubscription(core.network, this)
        core.network.subscriptions[ContactPhoneRemovedNotify().method] = ContactPhoneRemovedSubscription(core.network, this)
        core.network.subscribe("Contact", PublicContact::class.java, ContactUpdatesFunction(this))
    }

    override fun switchAccount(account: Account) {}
    override fun socketChange(state: NetworkController.ConnectionState) {}

    override fun reSync() {
        // contactDeleteAll is called before requestAllContacts. requestAllContacts starts its own
        // IO coroutine and returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            contactDeleteAll(ContactDeleteAllNotify.Params())
            requestAllContacts()
        }
    }

    /**
     * Sends phone contacts in batches of syncContactsSize. Only the last request gets the caller's
     * completion. For example, 250 contacts give two batches of 100 with no-op callbacks and a
     * final 50 that reports. With exactly 200, both batches use no-op callbacks and
     * completion(true) runs at once, before any response arrives.
     */
    fun syncContacts(getAllIfZero: Boolean, phoneContacts: List<ContactSynchronization.ContactParams>, completion: (Boolean) -> Unit) {
        if (phoneContacts.isNotEmpty()) {
            if (phoneContacts.size <= syncContactsSize) {
                sendSyncContacts(phoneContacts, completion)
            } else {
                val forSend = arrayListOf<ContactSynchronization.ContactParams>()
                phoneContacts.forEach { phoneContact ->
                    forSend.add(phoneContact)
                    if (forSend.size >= syncContactsSize) {
                        // A copy is sent so that clearing forSend on the next line leaves the sent
                        // batch intact.
                        sendSyncContacts(ArrayList(forSend)) { }
                        forSend.clear()
                    }
                }

                // Sends the remainder that did not fill a batch, and this request reports to the
                // caller.
                if (forSend.size > 0) {
                    sendSyncContacts(forSend, completion)
                } else {
                    completion(true)
                }
            }
        } else {
            // An empty list counts as success right away. It may also start a full fetch from the
            // server.
            completion(true)

            if (getAllIfZero) {
                if (lastGetContacts == null) {
                    lastGetContacts = System.currentTimeMillis()
                    requestAllContacts()
                } else if (System.currentTimeMillis() - lastGetContacts!! > 1000 * 60 * 2) {
                    lastGetContacts = System.currentTimeMillis()
                    requestAllContacts()
                }
            }
        }
    }

    /**
     * Wraps one batch in a ContactSynchronization request. The completion gets true when the
     * response has a result, and false, with a log line, when it has an error.
     */
    private fun sendSyncContacts(contacts: List<ContactSynchronization.ContactParams>, completion: (Boolean) -> Unit) {
        val req = ContactSynchronization(ContactSynchronization.Params(contacts.toTypedArray(), false))
        core.network.request(req) { response ->
            if (response.result != null) {
                completion(true)
            }

            if (response.error != null) {
                completion(false)
                Logger.log("ContactController", "syncContacts: ${response.error}")
            }
        }
    }

    /**
     * Delete contacts
     * @param contactIds List<String>
     */
    fun deleteDeletedContacts(contactIds: List<String>) {
        // An exception from database.run is logged and not rethrown, so the caller sees no
        // failure.
        try {
            NCPCore.getInstance().database.run(DeleteDeletedContactsAction(contactIds, this))
        } catch (ex: Exception) {
            Logger.log("deleteDeletedContacts", ex.toString())
        }
    }

    suspend fun getContactByIdSync(contactId: String): ContactObject? {
        // Each read runs its block inside a database transaction and passes the transaction
        // receiver as the block's first argument.
        return NCPCore.getInstance().database.runInTransaction { getContactByIdSyncBlock(this, contactId) }
    }

    suspend fun getContactsList(registered: Boolean): ArrayList<ContactSection.ContactSectionItem> {
        return NCPCore.getInstance().database.runInTransaction { getContactsListBlock(this, registered) }
    }

    suspend fun getEntityByAccount(accountId: String): ContactEntityObject? {
        return NCPCore.getInstance().database.runInTransaction { getEntityByAccountBlock(this, accountId) }
    }

    /**
     * Matches local contacts against text and returns at most limit entries, 15 by default.
     */
    suspend fun searchLocalContacts(text: String, limit: Int = 15): List<ContactObject> = core.database.runInTransaction(LocalContactSearch(text, limit))

    suspend fun findContact(accountId: String): ContactObject? {
        return NCPCore.getInstance().database.runInTransaction { findContactBlock(this, accountId) }
    }

    internal fun saveSyncedContacts(updates: Array<PublicContact>) {
        // The sync event fires before the save is handed to the database, so listeners may be
        // notified before the new data is stored.
        getContactKit(NCPCore.getInstance()).contactSyncEvent.accept(true)
        NCPCore.getInstance().database.run(SyncedContactsSaver(updates))
    }

    internal fun contactUpdates(updates: Array<PublicContact>) {
        // Server updates and sync notifications both go through saveSyncedContacts.
        saveSyncedContacts(updates)
    }

    internal fun contactSync(params: ContactSyncNotify.Params) {
        saveSyncedContacts(params.contacts)
    }

    internal fun contactPhoneChanged(params: ContactPhoneChangedNotify.Params) {
        // A phone change moves the account link from the old number to the new one.
        moveAccountNumber(params.accountID, params.oldNumber, params.newNumber)
    }

    internal fun contactRemovedNumber(params: ContactPhoneRemovedNotify.Params) {
        // A removed number only drops the link, because newNumber is null.
        moveAccountNumber(params.accountID, params.number, null)
    }

    /**
     * The account behind a contact left [oldNumber] (for [newNumber], or for none): the stored number
     * no longer links to it, a stored [newNumber] does, and each contact concerned is reported changed.
     */
    private fun moveAccountNumber(accountId: String, oldNumber: String, newNumber: String?) {
        core.database.run {
            try {
                val changed = arrayListOf<ContactEntityObject>()
                // Numbers are reduced to their digits before lookup, so "+992 (12) 345" is looked
                // up as "99212345".
                ContactEntityObject.findByValue(this, PhoneNumberUtil.normalizeDigitsOnly(oldNumber))?.let {
                    AccountContactEntity(accountId, it.id).delete(this)
                    changed.add(it)
                }
                newNumber?.let { ContactEntityObject.findByValue(this, PhoneNumberUtil.normalizeDigitsOnly(it)) }?.let {
                    // The link is inserted only if it is missing, so a repeated notification adds
                    // no duplicate.
                    if (AccountContactEntity.find(this, accountId, it.id) == null) AccountContactEntity(accountId, it.id).insert(this)
                    changed.add(it)
                }
                // Entities are mapped to their contacts, and entities without a contact are
                // skipped. distinctBy ensures a contact that held both numbers gets one Update
                // event.
                changed.mapNotNull { ContactObject.findByEntityId(this, it.id) }.distinctBy { it.id }.forEach {
                    getContactKit(core).contactChangeEvent.accept(NotifyObject(NotifyType.Update, it))
                }
            } catch (ex: Exception) {
                Logger.log("ContactsController:contactNumberChanged", ex.toString())
            }
        }
    }

    internal fun contactAccountDeleted(params: ContactAccountDeletedNotify.Params) {
        // Account deletion is delegated to the account controller inside a database run.
        core.database.run { core.account.accountDeleted(this, params.accountID) }
    }

    /**
     * Delete all contacts and clean profile alt names
     * @param params Params
     */
    internal fun contactDeleteAll(params: ContactDeleteAllNotify.Params) {
        NCPCore.getInstance().database.run {
            try {
                ContactObject.deleteAll(this)
                // cleanProfilesAltName starts its own coroutine, so allContactsDeleted can fire
                // before alt names are cleaned.
                cleanProfilesAltName()
                getContactKit(core).allContactsDeleted.accept(true)
            } catch (ex: Exception) {
                Logger.log("ContactsController:contactDeletedAll", ex.toString())
            }
        }
    }

    /**
     * Delete contact
     * @param params Params
     */
    internal fun contactDelete(params: ContactDeleteNotify.Params) {
        NCPCore.getInstance().database.run(ContactDeleteAction(params, this))
    }

    /**
     * Contact joined
     * @param params Params
     */
    internal fun contactJoined(params: ContactJoinedNotify.Params) {
        NCPCore.getInstance().database.run(ContactJoinedAction(params))
    }

    /**
     * Creates a contact on the server with only the name and phones filled in, and empty arrays
     * for the other lists. The contact the server returns is saved locally before true is emitted.
     * Work runs on the IO scheduler and results arrive on the Android main thread.
     */
    fun addContact(foreignId: String, firstName: String, lastName: String, phones: Array<PublicContact.Phone>): Observable<Boolean> = Observable.create<Boolean> { obs ->
        val emails = arrayOf<PublicContact.Email>()
        val payvands = arrayOf<PublicContact.Payvand>()
        val ims = arrayOf<PublicContact.IM>()
        val addresss = arrayOf<PublicContact.PostalAddress>()
        val profiles = arrayOf<PublicContact.SocialProfile>()
        val contact = ContactSynchronization.ContactParams(foreignId, null, "person", null, null,
                firstName, lastName, null, null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, phones, emails, payvands, ims, addresss, profiles, null, null)

        val req = AddContact(AddContact.Params(contact))
        core.network.request(req) { response ->
            val result = response.result
            if (result != null) {
                saveSyncedContacts(arrayOf(result.contact))
                obs.onNext(true)
                obs.onComplete()
            }

            val error = response.error
            if (error != null) {
                // tryOnError skips delivery when the subscriber has already gone, instead of
                // routing the error to the global handler.
                obs.tryOnError(error)
            }
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

    /**
     * No schedulers are set here, unlike in the other Observables. On a result, the emitter goes
     * to DeleteContactAction, which is left to signal it; this method emits nothing itself on
     * success.
     */
    fun deleteContact(localId: String): Observable<Boolean> = Observable.create<Boolean> { obs ->
        val req = DeleteContact(DeleteContact.Params(localId))
        NCPCore.getInstance().network.request(req) { response ->
            if (response.result != null) {
                NCPCore.getInstance().database.run(DeleteContactAction(localId, obs))
            }

            val error = response.error
            if (error != null) {
                obs.tryOnError(error)
            }
        }
    }

    /**
     * Suspends until the server answers and, on success, until the local delete action resumes the
     * coroutine.
     */
    suspend fun deleteContactAsync(localId: String): Boolean = suspendCancellableCoroutine { cancalable ->
        val req = DeleteContact(DeleteContact.Params(localId))
        NCPCore.getInstance().network.request(req) { response ->
            if (response.result != null) {
                // On a result, the coroutine is resumed by DeleteContactAsyncAction once the local
                // delete runs. Only the error branch resumes here, with false.
                NCPCore.getInstance().database.run(DeleteContactAsyncAction(localId, cancalable, this@ContactController))
            }

            if (response.error != null) {
                cancalable.resume(false)
            }
        }
    }

    fun getContactBy(entityId: String): Observable<ContactObject> = Observable.create<ContactObject> { obs ->
        NCPCore.getInstance().database.run(GetContactByBlock(entityId, obs))
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

    fun getContactByNumber(number: String): Observable<ContactObject> = Observable.create<ContactObject> { obs ->
        NCPCore.getInstance().database.run(GetContactByNumberBlock(number, obs))
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Suspending counterpart of getContactByNumber. It returns null from the block instead of
     * using an emitter.
     */
    suspend fun findContactByNumber(number: String): ContactObject? = NCPCore.getInstance().database.runInTransaction { findContactByNumberBlock(this, number) }

    fun getContactById(contactId: String): Observable<ContactObject> = Observable.create<ContactObject> {
        NCPCore.getInstance().database.run(GetContactByIdBlock(contactId, it))
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

    suspend fun deleteAllContacts(): Boolean = suspendCancellableCoroutine { obs ->
        val req = DeleteAllContacts(DeleteAllContacts.Params())
        NCPCore.getInstance().network.request(req) { response ->
            if (response.result != null) {
                // On a result, DeleteAllContactsAction resumes the coroutine after clearing local
                // data. A server error gives false.
                NCPCore.getInstance().database.run(DeleteAllContactsAction(this@ContactController, obs))
            }

            if (response.error != null) {
                obs.resume(false)
            }
        }
    }

    /**
     * Fire-and-forget: it launches on IO and returns before the alt names are cleaned.
     */
    internal fun cleanProfilesAltName() {
        CoroutineScope(Dispatchers.IO).launch {
            core.database.run(CleanProfilesAltNameAction)
        }
    }

    /**
     * Fetches every contact in pages of 100 and saves them all in one call. For example, with a
     * total of 230 the pages hold 100, 100 and 30. The third page is not full, so the loop stops
     * and 230 contacts are saved.
     */
    fun requestAllContacts() {
        CoroutineScope(Dispatchers.IO).launch {
            var page = 1
            val contacts = arrayListOf<PublicContact>()
            var response = requestContacts(PageRequest(page, 100))
            // A failed page gives a null response, which adds nothing and ends the loop. What was
            // gathered so far is still saved.
            contacts.addAll(response?.contacts ?: arrayOf())

            // Keep paging while full pages arrive and the server reports more contacts
            while (response?.contacts?.size == 100 && (response.metadata?.total ?: 0) > contacts.size) {
                page++
                response = requestContacts(PageRequest(page, 100))
                contacts.addAll(response?.contacts ?: arrayOf())
            }

            saveSyncedContacts(contacts.toTypedArray())
        }
    }

    /**
     * Turns the callback request into a suspend call that resumes with response.result, so a
     * server error comes back as null.
     */
    private suspend fun requestContacts(page: PageRequest): GetContacts.Response? = suspendCancellableCoroutine { obs ->
        val network = core.network
        val request = GetContacts(GetContacts.Params(page))
        network.request(request) { response ->
            obs.resume(response.result)
        }
    }

    /**
     * Sends one contact as a single-item synchronization. On a result, the local copy is updated
     * from the params that were sent, not from the server's reply.
     */
    fun updateContact(foreignId: String, firstName: String, lastName: String, phones: Array<PublicContact.Phone>): Observable<Boolean> = Observable.create<Boolean> { obs ->
        val emails = arrayOf<PublicContact.Email>()
        val payvands = arrayOf<PublicContact.Payvand>()
        val ims = arrayOf<PublicContact.IM>()
        val addresss = arrayOf<PublicContact.PostalAddress>()
        val profiles = arrayOf<PublicContact.SocialProfile>()
        val param = ContactSynchronization.ContactParams(foreignId, null, "person", null, null,
                firstName, lastName, null, null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, phones, emails, payvands, ims, addresss, profiles, null, null)

        val req = ContactSynchronization(ContactSynchronization.Params(arrayOf(param), false))
        core.network.request(req) { response ->
            if (response.result != null) {
                NCPCore.getInstance().database.run(UpdateContactLocalAction(param))
                obs.onNext(true)
                obs.onComplete()
            }

            val error = response.error
            if (error != null) {
                obs.tryOnError(error)
            }
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Groups contact items under a key. Each item pairs a contact with an optional selected
     * account id and entity id.
     */
    class ContactSection(var key: String, var contacts: ArrayList<ContactSectionItem>) {
        class ContactSectionItem(var contact: ContactObject, var selectedAccountId: String?, var selectedEntityId: String?)
    }
}
