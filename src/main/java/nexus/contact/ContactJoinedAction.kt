/*
 * Database action for a contact-joined notification that links a contact's matching phone entries
 * to the joined account. For each local id it loads the contact. For every entity whose value or
 * formatted text equals the registered phone, it inserts the account row and the account-entity
 * link only when they are missing, so repeated notifications add no duplicates.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.contact.methods.ContactJoinedNotify
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ContactJoinedAction(
  private val params: ContactJoinedNotify.Params
) : (SQLiteDatabase) -> Unit {
  override fun invoke(database: SQLiteDatabase) {
    try {
      this.params.localIDs.forEach { localID ->
        ContactObject.findByLocalId(database, localID)?.let { contactObject ->
          params.phone.let { registeredPhone ->
            contactObject.entities.forEach { entity ->
              if (entity.value == registeredPhone || entity.formatted == registeredPhone) {
                var account = AccountObject.findBy(database, this.params.accountID)
                if (account == null) {
                  account = AccountObject(this.params.accountID)
                  account.insert(database)
                }
                var entityAccount = AccountContactEntity.find(database, this.params.accountID, entity.id)
                if (entityAccount == null) {
                  entityAccount = AccountContactEntity(this.params.accountID, entity.id)
                  entityAccount.insert(database)
                }
              }
            }
          }
          // Both events fire for every contact found, even when no entity matched the phone.
          NCPCore.instance.contactKit.contactJoinEvent.accept(contactObject)
          NCPCore.instance.contactKit.contactChangeEvent.accept(NotifyObject(NotifyType.Update, contactObject))
        }
      }
    } catch (ex: Exception) {
      Logger.log("ContactsController:contactJoined", ex.toString())
    }
  }
}
