/*
 * A database callback that copies a ResetApplication reply's status onto the stored application
 * with the reply's ID. It returns the row count from update, or null when no such application
 * exists.
 */
package nexus.passport

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.passport.methods.PassportManager
import nexus.passport.methods.ResetApplication
import nexus.passport.models.ApplicationObject

internal class ResetApplicationStatusUpdate(private val resp: ResetApplication.Response) :
    (SQLiteDatabase) -> Int? {
  override fun invoke(db: SQLiteDatabase): Int? {
    var rowCount: Int? = null
    ApplicationObject.findBy(db, resp.applicationID)?.apply {
      // valueOf throws IllegalArgumentException when the status string names no ApplicationStatus
      // constant.
      status = PassportManager.ApplicationStatus.valueOf(resp.status)
      rowCount = update(db)
    }
    return rowCount
  }
}
