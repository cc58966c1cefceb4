package nexus.core.db

import android.content.ContentValues
import android.database.Cursor

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import java.util.LinkedList

import nexus.core.util.Logger

class SQLiteMigrationManager {
    /**
     * Runs migrations in the given list order. Pass the result of getPendingMigrations to get
     * createdAt order. schema_migrations is not created here.
     */
    fun migrateDatabase(db: SQLiteDatabase, migrations:  List<Migration>) {
        // If there are no migrations to apply, quit.
        if (migrations.isEmpty()){
            Logger.log(TAG, "no pending migration found")
            return
        }
        // Either all migrations apply or none do. A throw skips setTransactionSuccessful, so
        // endTransaction rolls everything back.
        db.beginExclusiveTransaction()
        try {
            for (migration in migrations) {
                // Do the migration
                migration.migrateDatabase(db)

                // Add migration to list of those that have been applied
                val cv = ContentValues()
                cv.put("version", migration.version)
                cv.put("time", migration.createdAt)
                // IGNORE stops an already recorded version from failing on the primary key.
                db.insert("schema_migrations", cv, ConflictAlgorithm.IGNORE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun needsMigration(db: SQLiteDatabase, migrations: List<Migration>): Boolean {
        // With no table this returns false, even though getPendingMigrations would then return
        // every migration.
        if (!hasMigrationsTable(db)){ return false }
        // Get the list of migrations that have not yet been applied.
        val pendingMigrations = getPendingMigrations(db, migrations)
        // If there are none, quit.
        return pendingMigrations.isNotEmpty()
    }

    fun hasMigrationsTable(db: SQLiteDatabase): Boolean {
        var versionCursor: Cursor? = null
        try {
            versionCursor = db.query(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='schema_migrations'", null
            )
            return versionCursor.count > 0
        } finally {
            versionCursor?.close()
        }
    }

    fun createMigrationsTable(db: SQLiteDatabase) {
        db.exec(CREATE)
    }

    fun getAppliedVersions(db: SQLiteDatabase): LinkedHashSet<String> {
        var versionCursor: Cursor? = null
        val versionSet = LinkedHashSet<String>()
        try {
            // Because the set keeps insertion order, it iterates versions in applied-time order.
            versionCursor = db.query("SELECT version FROM schema_migrations ORDER BY time", null)
            while (versionCursor.moveToNext()) {
                versionSet.add(versionCursor.getString(0))
            }
        } finally {
            versionCursor?.close()
        }

        return versionSet
    }

    fun getPendingMigrations(db: SQLiteDatabase, migrations:  List<Migration>): List<Migration> {
        if (!hasMigrationsTable(db)) {
            // No table means nothing has been recorded yet, so every migration is pending.
            return migrations
        }

        // Get a list of migrations that have already been applied.
        val appliedMigrations = getAppliedVersions(db)
        // Build a list of the migrations that have not yet been applied.
        val pendingMigrations = LinkedList<Migration>()
        for (migration in migrations) {
            // If the set of applied migrations does not contain the current migration id,
            // add the migration. (This preserves order.)
            val version = migration.version
            if (!appliedMigrations.contains(version)) {
                pendingMigrations.add(migration)
            }
        }
        // If there are migrations, sort them by creation time.
        return pendingMigrations.sortedBy {it.createdAt }
    }

    companion object {
        private const val TAG = "SQLiteMigrationManager"

        // The SQL that is used to create the schema migrations table if it does not exists.
        internal const val CREATE = "CREATE TABLE IF NOT EXISTS schema_migrations (version VARCHAR (25) PRIMARY KEY UNIQUE NOT NULL, time INTEGER NOT NULL DEFAULT 0)"
    }
}
