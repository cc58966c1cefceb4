package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.extensions.publicContact
import nexus.contact.methods.ContactSynchronization
import nexus.contact.models.ContactObject

/**
 * Applies an edited contact to the local store: its names and phone entities are saved the way a
 * synced contact is. The edit carries no localID, so the stored one is kept.
 */
internal class UpdateContactLocalAction(
    private val param: ContactSynchronization.ContactParams
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        val contact = param.publicContact
        contact.localID = param.localID ?: ContactObject.findBy(database, param.foreignID)?.localId
        SyncedContactsSaver(arrayOf(contact)).invoke(database)
    }
}
