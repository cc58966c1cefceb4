/*
 * Contract for a table-backed data access object: its table name, the SQL that creates it, and row
 * lookup and mapping.
 */
package nexus.core.db

import android.database.Cursor

import com.bloomberg.selekt.android.SQLiteDatabase

interface DAO<T, ID> {
    var table: String
    fun createTable(): String
    fun findBy(db: SQLiteDatabase, id: ID): T?
    fun findAll(db: SQLiteDatabase): ArrayList<T>
    fun unBox(db: SQLiteDatabase, cursor: Cursor): T
}
