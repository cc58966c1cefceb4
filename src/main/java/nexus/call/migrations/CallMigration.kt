/*
 * Migration labelled "call_init" that creates the call table from CallObject's schema if the table
 * does not already exist.
 */
package nexus.call.migrations

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.call.models.CallObject
import nexus.core.db.Migration

class CallMigration : Migration() {
  override var version= "call_init"
  override var createdAt: Long = 7

  override fun migrateDatabase(db: SQLiteDatabase) {
    db.exec(CallObject.createTable())
  }
}
