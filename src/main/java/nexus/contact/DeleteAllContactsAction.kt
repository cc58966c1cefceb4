/*
 * Database action that deletes every contact, clears profile alt names and resumes the waiting
 * coroutine with true. Any exception resumes it with false instead of failing. If
 * cleanProfilesAltName throws, the caller gets false even though the contacts were already
 * deleted.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.Result

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.models.ContactObject
import nexus.core.util.Logger

internal class DeleteAllContactsAction(
  private val contactController: ContactController,
  private val continuation: CancellableContinuation<Boolean>
) : (SQLiteDatabase) -> Unit {
  override fun invoke(database: SQLiteDatabase) {
    try {
      ContactObject.deleteAll(database)
      this.contactController.cleanProfilesAltName()
      this.continuation.resumeWith(Result.success(true))
    } catch (ex: Exception) {
      this.continuation.resumeWith(Result.success(false))
      Logger.log("deleteAllContacts", ex.toString())
    }
    // Fires on success and failure alike.
    this.contactController.core.contactKit.allContactsDeleted.accept(true)
  }
}
