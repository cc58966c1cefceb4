// Stand-in for com.bloomberg.selekt.android.SQLiteDatabase of the Selekt library (no registry
// serves it): each call is handed on to android.database.sqlite.SQLiteDatabase.
package com.bloomberg.selekt.android

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import java.io.File
import android.database.sqlite.SQLiteDatabase as AndroidDatabase

class SQLiteDatabase internal constructor(internal val database: AndroidDatabase) {
    val isOpen: Boolean
        get() = database.isOpen

    val path: String?
        get() = database.path

    fun exec(sql: String) = database.execSQL(sql)

    /**
     * Runs [sql] with [bindArgs] bound by type (null, numbers, blobs, else text) to its "?"
     * placeholders in order, and reads all its rows (as Selekt does: nothing stays open).
     */
    fun query(sql: String, bindArgs: Array<out Any?>?): Cursor =
        database.rawQueryWithFactory({ _, driver, editTable, query ->
            bindArgs?.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(query, i + 1, arg) }
            SQLiteCursor(driver, editTable, query)
        }, sql, null, "").use { c ->
            val rows = ArrayList<Array<Any?>>()
            while (c.moveToNext()) rows += Array(c.columnCount) { i ->
                when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                    else -> c.getString(i)
                }
            }
            RowsCursor(c.columnNames, rows)
        }

    fun insert(table: String, values: ContentValues, conflictAlgorithm: ConflictAlgorithm): Long =
        database.insertWithOnConflict(table, null, values, conflictAlgorithm.value)

    fun update(
        table: String,
        values: ContentValues,
        whereClause: String?,
        whereArgs: Array<out Any?>?,
        conflictAlgorithm: ConflictAlgorithm
    ): Int = database.updateWithOnConflict(table, values, whereClause, whereArgs.asStrings(), conflictAlgorithm.value)

    fun delete(table: String, whereClause: String?, whereArgs: Array<out Any?>?): Int =
        database.delete(table, whereClause, whereArgs.asStrings())

    fun beginExclusiveTransaction() = database.beginTransaction()

    fun setTransactionSuccessful() = database.setTransactionSuccessful()

    fun endTransaction() = database.endTransaction()

    private fun Array<out Any?>?.asStrings(): Array<String?>? = this?.map { it?.toString() }?.toTypedArray()

    companion object {
        fun deleteDatabase(file: File): Boolean = AndroidDatabase.deleteDatabase(file)
    }
}
