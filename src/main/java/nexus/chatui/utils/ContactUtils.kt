/*
 * Reads the device's contacts from the Android contacts provider and sends what changed since the
 * last run to the contact kit's controller. `contactsSync` checks permission and the account's
 * sync preference. On an IO coroutine it fingerprints the raw-contact versions with
 * `checkContactsInternal`; if the fingerprint changed or the call is forced, it builds contacts
 * with `getPhoneContacts`. It diffs them against a JSON snapshot kept in
 * `ChatUiController.preferences`, then asks the controller to delete vanished ids and sync the
 * changed ones. The snapshot and fingerprint are stored only after a successful sync callback.
 */
package nexus.chatui.utils

import android.content.Context
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.appui.utils.AppPermissionUtils
import nexus.chatui.ChatUiController
import nexus.chatui.lastContactsVersion
import nexus.contact.getContactKit
import nexus.contact.syncContacts
import nexus.contact.methods.ContactSynchronization
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.util.FieldKey
import nexus.core.util.Logger

object ContactUtils {

    /**
     * Projection for StructuredName rows; `getPhoneContacts` reads only `CONTACT_ID` and the given
     * (`DATA2`), middle (`DATA5`) and family (`DATA3`) name columns from it.
     */
    private val projectionContacts = arrayOf(
        ContactsContract.Data._ID,
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Data.DISPLAY_NAME_PRIMARY,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA5,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.DATA7,
        ContactsContract.Data.DATA8,
        ContactsContract.Data.DATA9,
        ContactsContract.Data.DATA4,
        ContactsContract.Data.DATA6,
        ContactsContract.Data.PHOTO_URI,
        ContactsContract.Data.PHOTO_THUMBNAIL_URI,
        ContactsContract.RawContacts.ACCOUNT_NAME,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
        ContactsContract.Data.STARRED
    )

    /**
     * Projection for the per-contact phone query; only `NUMBER` and `TYPE` are read from each row.
     */
    private val projectionPhones = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL
    )
    private val projectionEmail = arrayOf(
        ContactsContract.CommonDataKinds.Email.DATA,
        ContactsContract.CommonDataKinds.Email.TYPE
    )
    private val projectionIM = arrayOf(
        ContactsContract.CommonDataKinds.Im.DATA,
        ContactsContract.CommonDataKinds.Im.PROTOCOL,
        ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
    )
    private val projectionAddress = arrayOf(
        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
    )
    private val projectionWeb = arrayOf(
        ContactsContract.CommonDataKinds.Website.URL
    )
    private val projectionOrganization = arrayOf(
        ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
        ContactsContract.CommonDataKinds.Organization.COMPANY,
        ContactsContract.CommonDataKinds.Organization.TITLE,
        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
        ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION
    )

    /**
     * Runs one query for all StructuredName rows, then one phone query per row filtered by that
     * row's contact id. Each contact is keyed by `foreignID` "deviceId_contactId" and given only
     * names and phones. A null or empty name cursor yields an empty list.
     */
    fun getPhoneContacts(context: Context): ArrayList<ContactSynchronization.ContactParams> {
        val cr = context.contentResolver
        val cur =
            cr.query(
                ContactsContract.Data.CONTENT_URI, projectionContacts,
                ContactsContract.Data.MIMETYPE + " = ?", arrayOf(
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                ), null
            )

        val phoneContacts = ArrayList<ContactSynchronization.ContactParams>()

        if (cur != null && cur.count > 0) {
            while (cur.moveToNext()) {
                val contactId = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                val currentAccount = NCPCore.getInstance().currentAccount
                val deviceId = currentAccount?.config?.deviceId
                // With deviceId "abc" and contact id "42" the foreign id is "abc_42", so ids stay
                // stable across runs on the same device.
                val cId = deviceId + "_" + contactId
                val phCur = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projectionPhones,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null,
                    null
                )
                // Only contacts that have at least one phone entry are collected
                if (phCur != null && phCur.count > 0) {
                    // Name columns can be null when the contact lacks that part; they are passed
                    // through as-is.
                    val firstName =
                        cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA2))
                    val middleName =
                        cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5))
                    val familyName =
                        cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3))
                    // Built with type "person" and empty arrays for every other data kind; only
                    // `phones` is filled in below.
                    val newContact = ContactSynchronization.ContactParams(
                        cId, null, "person", null, null, firstName, familyName, middleName,
                        null, null, null, null, null, null, null, null, null, null, null, null, null,
                        arrayOf<PublicContact.Phone>(),
                        arrayOf<PublicContact.Email>(),
                        arrayOf<PublicContact.Payvand>(),
                        arrayOf<PublicContact.IM>(),
                        arrayOf<PublicContact.PostalAddress>(),
                        arrayOf<PublicContact.SocialProfile>(),
                        null, null
                    )
                    // An exception while reading phones is logged and the contact is still added,
                    // keeping the empty phones array, because `phones` is assigned only after the
                    // loop finishes.
                    try {
                        val phones = ArrayList<PublicContact.Phone>()
                        // Tracks E.164-formatted numbers already taken, so two entries that format
                        // to the same string keep only the first one and its type.
                        val newNumbers = ArrayList<String>()
                        while (phCur.moveToNext()) {
                            val number = phCur.getString(
                                phCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                )
                            )
                            // Null or empty numbers are skipped before formatting.
                            if (!TextUtils.isEmpty(number)) {
                                val formatted = number.e164Number()
                                if (newNumbers.contains(formatted).not()) {
                                    newNumbers.add(formatted)
                                    val phoneLabel = phCur.getInt(
                                        phCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE
                                        )
                                    )
                                    val contactPhoneLabel = getNumberType(phoneLabel)
                                    phones.add(
                                        PublicContact.Phone(
                                            formatted, contactPhoneLabel
                                        )
                                    )
                                }
                            }
                        }
                        newContact.phones = phones.toTypedArray()
                    } catch (e: Exception) {
                        Logger.log("MainController", e)
                    }
                    // A contact can have several StructuredName rows that share one contact id and
                    // thus one foreign id. Only the first row met is kept.
                    if (phoneContacts.firstOrNull { it.foreignID == newContact.foreignID } == null) {
                        phoneContacts.add(newContact)
                    }
                }
                // Closed on every iteration, including when the phone cursor was empty and the
                // contact was skipped.
                phCur?.close()
            }
        }
        cur?.close()
        return phoneContacts
    }

    // The concatenated raw contact versions serve as a fingerprint of the contacts database
    fun checkContactsInternal(context: Context, lastContactsVersions: String): Pair<String, Boolean> {
        var reload = false
        var newContactsVersion = lastContactsVersions
        try {
            val cr = context.contentResolver
            cr.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.RawContacts.VERSION
                ),
                null, null, null
            ).use { pCur ->
                if (pCur != null) {
                    // Versions are appended in cursor order without separators.
                    val currentVersion = StringBuilder()
                    while (pCur.moveToNext()) {
                        currentVersion.append(
                            pCur.getString(
                                pCur.getColumnIndex(
                                    ContactsContract.RawContacts.VERSION
                                )
                            )
                        )
                    }
                    newContactsVersion = currentVersion.toString()
                    if (lastContactsVersions != newContactsVersion) reload = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(newContactsVersion, reload)
    }

    /**
     * Maps a provider phone `TYPE` to the label string sent with each number; custom, unknown and
     * `TYPE_OTHER` types all become "other", e.g. `TYPE_MOBILE` gives "mobile".
     */
    private fun getNumberType(type: Int): String {
        return when (type) {
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "workfax"
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "pager"
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "main"
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "homefax"
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home"
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work"
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> "other"
            else -> "other"
        }
    }

    /**
     * Storing null removes the key. After this, a run that passes the version check finds no saved
     * entries, so every contact counts as changed and none as deleted.
     */
    fun deleteSavedContactsSnapshot(){
        ChatUiController.preferences.edit()
            .putString("saved_contacts", null)
            .apply()
    }

    /**
     * Returns at once and does nothing without read-contacts permission, a current account, or the
     * account's `syncContacts` preference (default true). `force` skips the version check and
     * marks every contact changed; `getAllIfZero` is handed unchanged to `syncContacts`.
     */
    public fun contactsSync(context: Context, force: Boolean, getAllIfZero: Boolean = false) {
        if (AppPermissionUtils.hasReadContactPermission(context) && NCPCore.getInstance().currentAccount != null) {
            val currentAccount = NCPCore.getInstance().currentAccount!!
            if(currentAccount.getBoolPref(FieldKey.syncContacts, true)) {
                val currentAccount = NCPCore.getInstance().currentAccount
                // Defaults to "" when nothing is stored, so a first run syncs unless the device
                // has no raw contacts, whose fingerprint is also "".
                var lastContactVersion = currentAccount?.getStringPref(
                    FieldKey.lastContactsVersion
                ) ?: ""
                Log.d("ContactUtils", "started contactsSync")
                // Provider queries block, so all the work runs on the IO dispatcher; any exception
                // inside is only printed.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val res = checkContactsInternal(context, lastContactVersion)
                        if (res.second || force) {
                            val currentAccount = NCPCore.getInstance().currentAccount
                            // The new version and the snapshot are written only when the sync
                            // succeeds.
                            Log.d("ContactUtils", "contacts database version changed")
                            // A missing key or a JSON null both give an empty snapshot list.
                            val savedContactsJson =
                                ChatUiController.preferences.getString("saved_contacts", null)
                            var lastSavedContacts: MutableList<PhoneContact> =
                                savedContactsJson?.let {
                                    Gson().fromJson(
                                        it,
                                        Array<PhoneContact>::class.java
                                    )?.toMutableList() ?: ArrayList()
                                } ?: ArrayList()
                            val newContacts = getPhoneContacts(context)
                            // Built from all current contacts, not just changed ones, so the
                            // stored snapshot mirrors the whole device after a successful sync.
                            val newSavedContacts =
                                newContacts.map { PhoneContact.fromPhoneContact(it) }
                            val changedContacts =
                                java.util.ArrayList<ContactSynchronization.ContactParams>()
                            for (contact in newContacts) {
                                // Forced runs send every contact but still remove its id from the
                                // snapshot, so it is not reported as deleted.
                                if (force) {
                                    changedContacts.add(contact)
                                    lastSavedContacts.removeAll { it.id == contact.foreignID }
                                    continue
                                }
                                // Entries match by the snapshot id equal to the contact's
                                // `foreignID`. Equal `hashCode` values of the two `PhoneContact`
                                // forms mean unchanged. Both branches remove the match, so only
                                // ids absent from the device remain.
                                val existingContact =
                                    lastSavedContacts.firstOrNull { it.id == contact.foreignID }
                                if (existingContact != null) {
                                    val newLastSaved = PhoneContact.fromPhoneContact(contact)
                                    val newLastSavedHash = newLastSaved.hashCode()
                                    val existingContactHash = existingContact.hashCode()
                                    if (newLastSavedHash != existingContactHash) {
                                        changedContacts.add(contact)
                                        lastSavedContacts.remove(existingContact)
                                    } else {
                                        lastSavedContacts.remove(existingContact)
                                    }
                                } else {
                                    // Example: snapshot {a,b,c}, device {a edited, b, d} gives
                                    // changed [a,d] and leaves [c] for deletion.
                                    changedContacts.add(contact)
                                }
                            }
                            // Whatever is left of the saved snapshot no longer exists on the device
                            val deletedContacts = lastSavedContacts.map { it.id }
                            // Deletion is requested before the sync and whatever the sync result
                            // is.
                            getContactKit(NCPCore.getInstance()).controller.deleteDeletedContacts(
                                deletedContacts
                            )
                            // The callback's boolean gates persistence. On false, neither snapshot
                            // nor fingerprint is saved, so the next run repeats the same diff.
                            getContactKit(NCPCore.getInstance()).controller.syncContacts(
                                getAllIfZero,
                                changedContacts
                            ) { it ->
                                if (it) {
                                    ChatUiController.preferences.edit().putString(
                                        "saved_contacts",
                                        Gson().toJson(newSavedContacts.toTypedArray())
                                    ).apply()
                                    // Saving `res.first` stores the fingerprint that this diff was
                                    // based on.
                                    currentAccount?.setStringPref(
                                        FieldKey.lastContactsVersion,
                                        res.first
                                    )
                                }
                            }
                        } else Log.d("ContactUtils", "contacts database version not changed")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
