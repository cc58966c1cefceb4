/*
 * Persists display data for a system in a SQLite table keyed by the system id. The id is fixed at
 * construction, while name, color, label and thumbnail are set afterwards, either by callers
 * before insert or update or by unBox when a row is read. The companion object holds the column
 * names, schema and queries, and every query maps rows back through unBox.
 */
package nexus.core.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject

/**
 * name and color are nullable here but declared NOT NULL in the table, so both must be set before
 * insert or update writes this object.
 */
internal class SystemObject(val systemId: String) : DBObject {
    var name: String? = null
    var color: String? = null
    var label: String? = null
    var thumbnail: ByteArray? = null

    override fun insert(db: SQLiteDatabase): Long {
        val contentValues = ContentValues()
        contentValues.put(SYSTEM_ID, systemId)
        contentValues.put(NAME, name)
        contentValues.put(COLOR, color)
        contentValues.put(LABEL, label)
        contentValues.put(THUMBNAIL, thumbnail)
        // REPLACE turns insert into an upsert on systemId, replacing any existing row with the
        // same id.
        return db.insert(table, contentValues, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val contentValues = ContentValues()
        contentValues.put(NAME, name)
        contentValues.put(COLOR, color)
        contentValues.put(LABEL, label)
        contentValues.put(THUMBNAIL, thumbnail)

        // Only the four value columns are written; the row is selected by systemId, and the
        // returned count is 0 if no such row exists.
        return db.update(table, contentValues, "$SYSTEM_ID = ?", arrayOf(systemId), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$SYSTEM_ID = ?", arrayOf(systemId))
    }

    internal companion object : DAO<SystemObject, String> {
        const val SYSTEM_ID = "systemId"
        const val NAME = "name"
        const val COLOR = "color"
        const val LABEL = "label"
        const val THUMBNAIL = "thumbnail"

        override var table: String = "system_table"

        override fun createTable(): String {
            return "CREATE TABLE IF NOT EXISTS \"$table\" (" +
                    "\"$SYSTEM_ID\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$NAME\" TEXT NOT NULL, " +
                    "\"$COLOR\" TEXT NOT NULL, " +
                    "\"$LABEL\" TEXT, " +
                    "\"$THUMBNAIL\" BLOB)"
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<SystemObject> {
            // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
            val cursor = db.query("SELECT * FROM $table", null)
            val settings = ArrayList<SystemObject>()
            // use closes the cursor even if unBox throws partway through the rows.
            cursor.use {
                while (cursor.moveToNext()) {
                    settings.add(unBox(db, cursor))
                }
            }
            return settings
        }

        override fun findBy(db: SQLiteDatabase, id: String): SystemObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $SYSTEM_ID = ?", arrayOf(id))
            // The primary key allows at most one match; the cursor is closed before null is
            // returned for a missing id.
            cursor.use {
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): SystemObject {
            val system = SystemObject(cursor.getString(cursor.getColumnIndex(SYSTEM_ID)))

            // Each column is checked for SQL NULL before it is read, so a missing label or
            // thumbnail yields null on the object.
            system.name = if (!cursor.isNull(cursor.getColumnIndex(NAME)))
                cursor.getString(cursor.getColumnIndex(NAME)) else null
            system.color = if (!cursor.isNull(cursor.getColumnIndex(COLOR)))
                cursor.getString(cursor.getColumnIndex(COLOR)) else null
            system.label = if (!cursor.isNull(cursor.getColumnIndex(LABEL)))
                cursor.getString(cursor.getColumnIndex(LABEL)) else null
            system.thumbnail = if (!cursor.isNull(cursor.getColumnIndex(THUMBNAIL)))
                cursor.getBlob(cursor.getColumnIndex(THUMBNAIL)) else null

            return system
        }

    }
}
