/*
 * Base type for schema migrations. Equality, hashing and ordering all use only the version string,
 * so createdAt never affects them.
 */
package nexus.core.db

import com.bloomberg.selekt.android.SQLiteDatabase

import java.io.IOException

abstract class Migration: Comparable<Migration>{
    open var version: String = ""
    open var createdAt: Long = 0L

    /**
     * Subclasses implement this method to perform a migration.
     * @param db
     */
    @Throws(IOException::class)
    abstract fun migrateDatabase(db: SQLiteDatabase)

    override fun equals(other: Any?): Boolean {
        if (other !is Migration){
            return false
        }
        return version == other.version
    }

    /**
     * Ordering is plain string comparison, so "core_init10" sorts before "core_init2".
     */
    override fun compareTo(other: Migration): Int {
        return this.version.compareTo(other.version)
    }

    override fun hashCode(): Int {
        return version.hashCode()
    }
}
