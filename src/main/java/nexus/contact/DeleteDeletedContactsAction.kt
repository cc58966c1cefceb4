package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.contact.models.ContactObject
import nexus.core.util.Logger

/**
 * The contact database fetch delete action.
 *
 * @param contactIds  The contact IDs to sync for deletion.
 * @param controller The contact controller instance.
 */
internal class DeleteDeletedContactsAction(
    private val contactIds: List<String>,
    private val controller: ContactController
) : (SQLiteDatabase) -> Unit {

    /**
     * Each id is looked up locally. Ids with no local row or no localId are skipped, and an empty
     * list does nothing.
     */
    override fun invoke(db: SQLiteDatabase) {
        this.contactIds.forEach { contactId ->
            ContactObject.findBy(db, contactId)?.localId?.let { localId ->
                this.controller.deleteContact(localId).subscribe({}, { Logger.log("deleteDeletedContacts", it.toString()) })
            }
        }
    }

}
