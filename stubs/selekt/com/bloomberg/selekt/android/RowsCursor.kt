// Stand-in for the cursors of the Selekt library (no registry serves it): Selekt reads a query's rows into memory
// and leaves nothing open on the database, so its cursors need no close; this one holds the rows the same way.
package com.bloomberg.selekt.android

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle

internal class RowsCursor(private val names: Array<String>, private val rows: List<Array<Any?>>) : Cursor {
    private var pos = -1
    private var closed = false

    private fun value(column: Int): Any? = rows[pos][column]

    private fun number(column: Int): Number = when (val v = value(column)) {
        is Number -> v
        is String -> v.toLongOrNull() ?: v.toDoubleOrNull() ?: 0L
        else -> 0L
    }

    override fun getCount() = rows.size
    override fun getPosition() = pos
    override fun moveToPosition(position: Int): Boolean {
        pos = position.coerceIn(-1, rows.size)
        return pos in rows.indices
    }
    override fun move(offset: Int) = moveToPosition(pos + offset)
    override fun moveToFirst() = moveToPosition(0)
    override fun moveToLast() = moveToPosition(rows.size - 1)
    override fun moveToNext() = moveToPosition(pos + 1)
    override fun moveToPrevious() = moveToPosition(pos - 1)
    override fun isFirst() = rows.isNotEmpty() && pos == 0
    override fun isLast() = rows.isNotEmpty() && pos == rows.size - 1
    override fun isBeforeFirst() = rows.isEmpty() || pos == -1
    override fun isAfterLast() = rows.isEmpty() || pos == rows.size

    override fun getColumnIndex(columnName: String) = names.indexOfFirst { it.equals(columnName.substringAfterLast('.'), true) }
    override fun getColumnIndexOrThrow(columnName: String) =
        getColumnIndex(columnName).also { if (it < 0) throw IllegalArgumentException("column '$columnName' does not exist") }
    override fun getColumnName(columnIndex: Int) = names[columnIndex]
    override fun getColumnNames() = names
    override fun getColumnCount() = names.size

    override fun getType(columnIndex: Int) = when (value(columnIndex)) {
        null -> Cursor.FIELD_TYPE_NULL
        is Long -> Cursor.FIELD_TYPE_INTEGER
        is Double -> Cursor.FIELD_TYPE_FLOAT
        is ByteArray -> Cursor.FIELD_TYPE_BLOB
        else -> Cursor.FIELD_TYPE_STRING
    }
    override fun isNull(columnIndex: Int) = value(columnIndex) == null
    override fun getString(columnIndex: Int) = when (val v = value(columnIndex)) {
        is ByteArray -> String(v)
        else -> v?.toString()
    }
    override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer) {
        val chars = getString(columnIndex)?.toCharArray() ?: CharArray(0)
        if (buffer.data == null || buffer.data.size < chars.size) buffer.data = chars else chars.copyInto(buffer.data)
        buffer.sizeCopied = chars.size
    }
    override fun getBlob(columnIndex: Int) = when (val v = value(columnIndex)) {
        null -> null
        is ByteArray -> v
        else -> v.toString().toByteArray()
    }
    override fun getShort(columnIndex: Int) = number(columnIndex).toLong().toInt().toShort()
    override fun getInt(columnIndex: Int) = number(columnIndex).toLong().toInt()
    override fun getLong(columnIndex: Int) = number(columnIndex).toLong()
    override fun getFloat(columnIndex: Int) = number(columnIndex).toFloat()
    override fun getDouble(columnIndex: Int) = number(columnIndex).toDouble()

    override fun close() { closed = true }
    override fun isClosed() = closed
    @Deprecated("Deprecated in Android") override fun deactivate() {}
    @Deprecated("Deprecated in Android") override fun requery() = !closed
    /**
     * Observers are thrown away here, so no ContentObserver or DataSetObserver registered on this
     * cursor is ever called, while Android's AbstractCursor keeps them.
     */
    override fun registerContentObserver(observer: ContentObserver) {}
    override fun unregisterContentObserver(observer: ContentObserver) {}
    override fun registerDataSetObserver(observer: DataSetObserver) {}
    override fun unregisterDataSetObserver(observer: DataSetObserver) {}
    /**
     * The notification URI is ignored and always reads back as null, where AbstractCursor stores
     * it.
     */
    override fun setNotificationUri(cr: ContentResolver, uri: Uri) {}
    override fun getNotificationUri(): Uri? = null
    override fun getWantsAllOnMoveCalls() = false
    /**
     * Extras set here are dropped and getExtras always gives Bundle.EMPTY, while AbstractCursor
     * returns the bundle that was set.
     */
    override fun setExtras(extras: Bundle) {}
    override fun getExtras(): Bundle = Bundle.EMPTY
    override fun respond(extras: Bundle): Bundle = Bundle.EMPTY
}
