/*
 * For each id, loads the matching AccountObject, sets its ttl to one day from now and saves it;
 * ids with no stored row are skipped.
 */
package nexus.core.controllers

import android.text.format.DateUtils
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.models.AccountObject

internal class ExtendProfilesTtlAction(private val ids: Array<String>) : (SQLiteDatabase) -> Unit {
  override fun invoke(db: SQLiteDatabase) {
    ids.forEach { id ->
      AccountObject.findBy(db, id)?.let {
        // keep the cached profile for one day
        it.ttl = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS
        it.update(db)
      }
    }
  }

}
