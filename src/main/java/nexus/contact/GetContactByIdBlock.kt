/*
 * Database callback that looks up a contact by contact id with findBy and reports to an Rx
 * emitter. Subscribers get either one contact followed by completion, or an error.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.contact.models.ContactObject

internal class GetContactByIdBlock(private val contactId: String, private val it: ObservableEmitter<ContactObject>): (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val contact = ContactObject.findBy(database, contactId)
        if (contact != null) {
            it.onNext(contact)
            it.onComplete()
        } else {
            it.onError(Throwable("Contact not found"))
        }
    }
}
