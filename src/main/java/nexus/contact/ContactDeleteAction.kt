/*
 * Database action for a contact-delete notification: it looks up the contact by its local id,
 * deletes it and publishes a Delete change. An unknown id yields null with no event, and any
 * exception is logged and swallowed.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.contact.methods.ContactDeleteNotify
import nexus.contact.models.ContactObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ContactDeleteAction(
  private val params: ContactDeleteNotify.Params,
  private val controller: ContactController
) : (SQLiteDatabase) -> Unit? {
  override fun invoke(database: SQLiteDatabase) = try {
    ContactObject.findByLocalId(database, this.params.localID)?.let {
      it.delete(database)
      this.controller.core.contactKit.contactChangeEvent.accept(NotifyObject(NotifyType.Delete, it))
    }
  } catch (ex: Exception) {
    Logger.log("ContactsController:contactDeleted", ex.toString())
  }
}
