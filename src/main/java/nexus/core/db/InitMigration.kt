/*
 * Runs the first core schema step, which creates the account, settings and system tables.
 */
package nexus.core.db

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.models.AccountObject
import nexus.core.models.SettingsObject
import nexus.core.models.SystemObject

class InitMigration: Migration(){
    override var version: String = "core_init1"
    override var createdAt: Long = 0L

    override fun migrateDatabase(db: SQLiteDatabase) {
        db.exec(AccountObject.createTable())
        // Runs right after the account table's creation, so it can rely on that table existing.
        AccountObject.migrateAccount(db)
        db.exec(SettingsObject.createTable())
        db.exec(SystemObject.createTable())
    }

}
