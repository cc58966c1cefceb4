/*
 * Database callback that looks up a contact by entity id and reports the result to an Rx emitter.
 * A found contact is emitted and the stream is then completed, while a missing one ends the stream
 * with an error.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.contact.models.ContactObject

internal class GetContactByBlock(private val entityId: String, private val obs: ObservableEmitter<ContactObject>): (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val contact = ContactObject.findByEntityId(database, entityId)
        if (contact != null) {
            obs.onNext(contact)
            obs.onComplete()
        } else {
            obs.onError(Throwable("Contact not found: entityId"))
        }
    }
}
