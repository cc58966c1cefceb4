/*
 * Database callback that looks up a contact by passing number.digits to findByEntity. When found,
 * it calls onNext and then onComplete on the emitter. When not found, it calls onError instead, so
 * subscribers see either one contact or an error.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.contact.models.ContactObject
import nexus.core.extentions.digits

internal class GetContactByNumberBlock(private val number: String, private val obs: ObservableEmitter<ContactObject>):  (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val contact = ContactObject.findByEntity(database, number.digits)
        if (contact != null) {
            obs.onNext(contact)
            obs.onComplete()
        } else {
            obs.onError(Throwable("Contact not found: number"))
        }
    }
}
