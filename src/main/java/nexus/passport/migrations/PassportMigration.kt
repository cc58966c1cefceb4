/*
 * Registers a migration, identified by its version string and createdAt value, that creates the
 * applications table when run.
 */
package nexus.passport.migrations

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.Migration
import nexus.passport.models.ApplicationObject

class PassportMigration: Migration() {
    override var version = "passport_init"
    override var createdAt = 5L
    override fun migrateDatabase(db: SQLiteDatabase) {
        db.exec(ApplicationObject.createTable())
    }
}
