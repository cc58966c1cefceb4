/*
 * Maps a channel role (its name, change type, permission codes and owning channel id) to one row
 * of the channel_roles table and back. Instance methods write or remove the row keyed by id. The
 * companion object acts as the DAO: it builds the table, runs lookups, and turns each cursor row
 * into an object through unBox. Permissions travel as JSON text, encoded by jsonSerializer on
 * write and decoded on read. Where SQLite enforces foreign keys, the channel row must exist before
 * its roles are inserted, and deleting it removes them.
 */
package nexus.chat.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer

class ChannelRoleObject(var id: String) : DBObject {
    var name: String = ""
    var changeType: String = "editAndDelete"
    /**
     * Permission codes; an empty array is written as JSON text, and a NULL column also reads back
     * as empty.
     */
    var permissions: Array<Int> = arrayOf()
    var localChannelId: String = ""

    /**
     * REPLACE makes a second insert with the same id overwrite the existing row instead of
     * failing, so this also works as an upsert.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(ID, id)
            put(NAME, name)
            put(CHANGE_TYPE, changeType)
            put(LOCAL_CHANNEL_ID, localChannelId)
            put(PERMISSIONS, jsonSerializer.toJson(permissions))
        }
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues().apply {
            put(ID, id)
            put(NAME, name)
            put(CHANGE_TYPE, changeType)
            put(LOCAL_CHANNEL_ID, localChannelId)
            put(PERMISSIONS, jsonSerializer.toJson(permissions))
        }
        // The row is matched on id; because id is also in values it is rewritten with the same
        // value. The return is the count of rows changed, 0 when no row has this id.
        return db.update(table, values, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(id))
    }

    companion object : DAO<ChannelRoleObject, String> {
        override var table = "channel_roles"
        /**
         * The foreign key points localChannelId at the channel table's id column, so with foreign
         * keys enforced, deleting a channel cascades to its roles. The DEFAULT values match the
         * property defaults above.
         */
        override fun createTable() = "CREATE TABLE IF NOT EXISTS $table (" +
                "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
                "\"$NAME\" TEXT NOT NULL DEFAULT '', " +
                "\"$CHANGE_TYPE\" TEXT NOT NULL DEFAULT 'editAndDelete', " +
                "\"$PERMISSIONS\" TEXT, " +
                "\"$LOCAL_CHANNEL_ID\" TEXT DEFAULT '', " +
                "FOREIGN KEY ($LOCAL_CHANNEL_ID) REFERENCES ${ChannelObject.table} ($ID) ON DELETE CASCADE)"

        const val ID = "id"
        const val NAME = "name"
        const val CHANGE_TYPE = "changeType"
        const val PERMISSIONS = "permissions"
        const val LOCAL_CHANNEL_ID = "localChannelId"

        override fun findAll(db: SQLiteDatabase): ArrayList<ChannelRoleObject> {
            val list = ArrayList<ChannelRoleObject>()
            db.query("SELECT * FROM $table", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(unBox(db, cursor))
                }
            }
            return list
        }

        /**
         * Selects all [ChannelRoleObject]s from specified [localChannelId]
         */
        fun findAllBy(db: SQLiteDatabase, localChannelId: String): ArrayList<ChannelRoleObject> {
            val list = ArrayList<ChannelRoleObject>()
            db.query("SELECT * FROM $table WHERE $LOCAL_CHANNEL_ID = ?", arrayOf(localChannelId)).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(unBox(db, cursor))
                }
            }
            return list
        }

        /**
         * Only the first row is read; id is the primary key, so at most one row can match.
         */
        override fun findBy(db: SQLiteDatabase, id: String): ChannelRoleObject? {
            db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        /**
         * Get [ChannelRoleObject] by specified [name] and [localChannelId]
         */
        fun findBy(db: SQLiteDatabase, name: String, localChannelId: String): ChannelRoleObject? {
            // Neither name nor the name and channel pair is constrained unique, so with duplicates
            // the first row the query yields wins.
            db.query(
                    "SELECT * FROM $table WHERE $NAME = ? AND $LOCAL_CHANNEL_ID = ?",
                    arrayOf(name, localChannelId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        /**
         * Get [ChannelRoleObject] by specified [name].
         */
        fun findByName(db: SQLiteDatabase, name: String): ChannelRoleObject? {
            // Searches every channel, so a role name shared by two channels returns whichever row
            // comes first.
            db.query("SELECT * FROM $table WHERE $NAME = ?", arrayOf(name)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        /**
         * Columns are looked up by name, so the column order of SELECT * does not matter.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ChannelRoleObject {
            return ChannelRoleObject(
                    cursor.getString(cursor.getColumnIndex(ID)),
            ).apply {
                name = cursor.getString(cursor.getColumnIndex(NAME))
                changeType = cursor.getString(cursor.getColumnIndex(CHANGE_TYPE))
                localChannelId = cursor.getString(cursor.getColumnIndex(LOCAL_CHANNEL_ID))
                // A NULL permissions column gives null, which the elvis below turns into an empty
                // array; text such as [1,4] decodes to arrayOf(1, 4).
                permissions = cursor.getColumnIndex(PERMISSIONS).let {
                    if (cursor.isNull(it)) return@let null
                    val permissions = cursor.getString(it)
                    return@let if (permissions == null) {
                        null
                    } else {
                        jsonSerializer.fromJson(permissions, Array<Int>::class.java)
                    }
                } ?: arrayOf()
            }
        }

        /**
         * Removes every role of one channel and returns how many rows were deleted.
         */
        fun deleteAll(db: SQLiteDatabase, localChannelId: String): Int {
            return db.delete(table, "$LOCAL_CHANNEL_ID = ?", arrayOf(localChannelId))
        }

        fun deleteAll(db: SQLiteDatabase): Int {
            // A null where clause matches all rows, emptying the table.
            return db.delete(table, null, null)
        }
    }
}
