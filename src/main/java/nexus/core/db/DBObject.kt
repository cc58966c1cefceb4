/*
 * Write operations a database-backed model object performs on itself.
 */
package nexus.core.db

import com.bloomberg.selekt.android.SQLiteDatabase

interface DBObject {
    fun insert(db: SQLiteDatabase): Long
    fun update(db: SQLiteDatabase): Int
    fun delete(db: SQLiteDatabase): Int
}
