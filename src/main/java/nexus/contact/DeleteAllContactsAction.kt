package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.Result

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.models.ContactObject
import nexus.core.util.Logger

internal class DeleteAllContactsAction(
  private val controller: ContactController,
  private val obs: CancellableContinuation<Boolean>
) : (SQLiteDatabase) -> Unit {
  override fun invoke(database: SQLiteDatabase) {
    try {
      ContactObject.deleteAll(database)
      this.controller.cleanProfilesAltName()
      this.obs.resumeWith(Result.success(true))
    } catch (ex: Exception) {
      // Failure resumes the continuation with false instead of an exception.
      this.obs.resumeWith(Result.success(false))
      Logger.log("deleteAllContacts", ex.toString())
    }
    // Published after every attempt, including failed ones.
    this.controller.core.contactKit.allContactsDeleted.accept(true)
  }
}
