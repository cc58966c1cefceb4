/*
 * Writes a batch of synced public contacts into the local database. For each update it picks one
 * foreign id, then finds or creates the contact. It rebuilds the contact's phone links, upserting
 * each phone entity keyed by its digits, and links each entity to the listed accounts, creating or
 * updating them. A failure in one contact is logged and the loop moves on. After the loop, false
 * is emitted on the contact kit's contactSyncEvent.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.UUID
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactEntity
import nexus.contact.models.ContactEntityObject
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class SyncedContactsSaver(
    private val updates: Array<PublicContact>
): (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        val deviceId = NCPCore.instance.currentAccount?.config?.deviceId ?: ""
        // Holds foreign ids already handled in this batch, so a later update resolving to the same
        // id is skipped and the first occurrence wins.
        val updatedContactIds = ArrayList<String>()
        for (updatedContact in updates) {
            // Prefer the foreign id that belongs to this device
            val foreignId = updatedContact.foreignIDs.find { id -> id.startsWith(deviceId) } ?: updatedContact.foreignIDs.firstOrNull()
            if (foreignId != null && !updatedContactIds.contains(foreignId)) {
                updatedContactIds.add(foreignId)
                try {
                    var isNew = false
                    // The contact is looked up by foreign id first, then by localID. Only when
                    // both miss is a new ContactObject made, with isNew set so it is inserted
                    // rather than updated at the end.
                    val contact = ContactObject.findBy(database, foreignId) ?: run {
                        val localId = updatedContact.localID
                        val localContact = if (localId == null) null else ContactObject.findByLocalId(
                            database,
                            localId
                        )
                        localContact ?: run {
                            isNew = true
                            ContactObject(foreignId)
                        }
                    }
                    contact.firstName = updatedContact.firstName
                    contact.lastName = updatedContact.lastName
                    contact.localId = updatedContact.localID
                    contact.contactType = updatedContact.contactType
                    // Existing contact-to-entity links for this foreign id are dropped before
                    // rebuilding, so phones missing from the update lose their link. The phone
                    // entities themselves are not deleted.
                    ContactEntity.deleteByContact(database, foreignId)
                    val entities = ArrayList<ContactEntityObject>()
                    for ((phone, type, accountIDs) in updatedContact.phones.map { Triple(it.number, it.type, it.accountIDs) }) {
                        // Only the digits are kept, so "+1 (555) 010-2000" becomes "15550102000".
                        // Contacts with the same number share one entity row.
                        val value = PhoneNumberUtil.normalizeDigitsOnly(phone)
                        var isNewEntity = false
                        val entity = ContactEntityObject.findByValue(database, value) ?: run {
                            isNewEntity = true
                            // A new entity gets a random UUID as its id, with the digits as value
                            // and their e164Number form.
                            ContactEntityObject(UUID.randomUUID().toString(), value, value.e164Number(), "phone", type)
                        }
                        entity.value = value
                        entity.eType = "phone"
                        entity.eLabel = type
                        if (isNewEntity) {
                            entity.insert(database)
                        } else {
                            entity.update(database)
                        }
                        entities.add(entity)
                        // The link is inserted only if absent, which matters when the same number
                        // appears twice in one contact's phones.
                        ContactEntity.find(database, foreignId, entity.id) ?: run {
                            val contactEntity = ContactEntity(foreignId, entity.id)
                            contactEntity.insert(database)
                        }
                        // A null accountIDs leaves this entity's account links as they are. A
                        // non-null list, even an empty one, replaces them.
                        accountIDs?.let {
                            AccountContactEntity.deleteByEntity(database, entity.id)
                            for (id in accountIDs) {
                                val account = AccountObject.findBy(database, id)
                                if (account == null) {
                                    AccountObject(id).apply {
                                        if (updatedContact.contactType != "interaction") {
                                            // For non-"interaction" contacts, altName is the
                                            // formatted number when the contact has no display
                                            // name or the phone type is MAIN; otherwise it is the
                                            // display name. Interaction contacts leave altName
                                            // alone.
                                            altName = if (contact.displayName.isEmpty() || type == "MAIN") entity.formatted else contact.displayName
                                        }
                                        insert(database)
                                    }
                                } else {
                                    if (updatedContact.contactType != "interaction") {
                                        account.altName = if (contact.displayName.isEmpty() || type == "MAIN") entity.formatted else contact.displayName
                                    }
                                    account.update(database)
                                }
                                // The account link is created only if it is not already present,
                                // so a repeated id in accountIDs adds one row.
                                AccountContactEntity.find(
                                    database,
                                    id,
                                    entity.id
                                ) ?: run {
                                    val accountContactEntity = AccountContactEntity(id, entity.id)
                                    accountContactEntity.insert(database)
                                }
                            }
                        }
                    }
                    // The contact row is written last, after its entities and links, with insert
                    // or update chosen by isNew.
                    contact.entities = entities
                    if (isNew) {
                        contact.insert(database)
                    } else {
                        contact.update(database)
                    }
                } catch (e: Exception) {
                    Logger.log("contactUpdates", e.toString())
                }
            }
        }
        // Emitted once per call after all updates, whether or not any of them failed.
        getContactKit(NCPCore.instance).contactSyncEvent.accept(false)
    }
}
