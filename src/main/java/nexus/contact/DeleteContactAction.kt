/*
 * Deletes one stored contact, found by local id, against the given database and reports through an
 * Rx emitter: true then complete if it existed, false then complete if not, or an error if the
 * lookup or delete throws.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.contact.models.ContactObject
import nexus.core.util.Logger

internal class DeleteContactAction(
    private val localId: String,
    private val emitter: ObservableEmitter<Boolean>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        try {
            val con = ContactObject.findByLocalId(database, localId)
            if (con != null) {
                con.delete(database)
                emitter.onNext(true)
                emitter.onComplete()
            }else {
                emitter.onNext(false)
                emitter.onComplete()
            }
        }catch (ex: Exception) {
            emitter.tryOnError(ex)
            Logger.log("deleteContact", ex.toString())
        }
    }
}
