package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.models.ContactObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * The contact database delete action.
 *
 * @param localId The local contact id.
 * @param cancelable The cancellable continuation to resume on.
 * @param controller The contact controller instance.
 */
internal class DeleteContactAsyncAction(
    private val localId: String,
    private val cancelable: CancellableContinuation<Boolean>,
    private val controller: ContactController
) : (SQLiteDatabase) -> Unit {

    /**
     * Resumes with true only after the contact was found, deleted and the change event sent. A
     * missing contact or any exception resumes with false.
     */
    override fun invoke(db: SQLiteDatabase) {
        try {
            val contact = ContactObject.findByLocalId(db, this.localId)
            if (contact != null) {
                contact.delete(db)
                getContactKit(this.controller.core).contactChangeEvent.accept(NotifyObject(NotifyType.Delete, contact))
                this.cancelable.resume(true)
            } else {
                this.cancelable.resume(false)
            }
        } catch (ex: Exception) {
            // A throw from the change event also lands here, so callers can see false after the
            // row was already removed.
            this.cancelable.resume(false)
            Logger.log("deleteContact", ex.toString())
        }
    }

}
