/*
 * Persists one settings record per account in a SQLite table keyed by the account id, whose schema
 * declares that rows cascade away when the referenced account row is deleted. Instances carry the
 * raw settings bytes, and settingsParams converts them to and from UTF-8 JSON through the shared
 * serializer. The companion object supplies the table name, schema and queries, and builds
 * instances from cursor rows through unBox, so reads and writes use one set of column names.
 */
package nexus.core.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.core.methods.account.SyncSettingsNotify
import java.nio.charset.StandardCharsets

class SettingsObject (val accountId: String,
                               var sessionId: String?,
                               var settings: ByteArray?) : DBObject {
    /**
     * Null when no bytes are stored; otherwise the bytes are decoded from UTF-8 JSON on every
     * read, so changes to the returned object are not persisted until it is assigned back.
     */
    var settingsParams: SyncSettingsNotify.Params?
        get() {
            return settings?.let {
                val str = String(it, StandardCharsets.UTF_8)
                return jsonSerializer.fromJson(str, SyncSettingsNotify.Params::class.java)
            }
        }
        set(value) {
            // Assigning replaces the stored bytes with the UTF-8 JSON encoding of the new value.
            val s = jsonSerializer.toJson(value)
            settings = s.toByteArray(StandardCharsets.UTF_8)
        }

    override fun insert(db: SQLiteDatabase): Long {
        val contentValues = ContentValues()
        contentValues.put(ACCOUNT_ID, accountId)
        contentValues.put(SESSION_ID, sessionId)
        contentValues.put(SETTINGS, settings)
        // REPLACE makes insert act as an upsert: an existing row with the same account id is
        // deleted and rewritten.
        return db.insert(table, contentValues, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val contentValues = ContentValues()
        contentValues.put(SESSION_ID, sessionId)
        contentValues.put(SETTINGS, settings)

        // Matches on the primary key, so the returned count is 0 when no row exists for this
        // account and 1 otherwise; the account id itself is never rewritten.
        return db.update(table, contentValues, "$ACCOUNT_ID = ?", arrayOf(accountId), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ACCOUNT_ID = ?", arrayOf(accountId))
    }

    internal companion object : DAO<SettingsObject, String> {
        const val ACCOUNT_ID = "accountId"
        const val SESSION_ID = "sessionId"
        /**
         * The column name differs from the Kotlin property it stores, so queries must use this
         * constant rather than the property name.
         */
        const val SETTINGS = "networkSettings"

        override var table: String = "settings_table"

        override fun createTable(): String {
            return "CREATE TABLE IF NOT EXISTS \"$table\" (\"$ACCOUNT_ID\" TEXT PRIMARY KEY NOT NULL," +
                    " \"$SESSION_ID\" TEXT, \"$SETTINGS\" BLOB," +
                    " FOREIGN KEY (\"$ACCOUNT_ID\") REFERENCES \"${AccountObject.table}\" (\"$ACCOUNT_ID\")" +
                    " ON DELETE CASCADE)"
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<SettingsObject> {
            val settings = ArrayList<SettingsObject>()
            db.query("SELECT * FROM $table", null).use { cursor ->
                while (cursor.moveToNext()) {
                    settings.add(unBox(db, cursor))
                }
            }
            return settings
        }

        /**
         * Returns the first matching row or null; the primary key allows at most one match.
         */
        override fun findBy(db: SQLiteDatabase, accounId: String): SettingsObject? {
            db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ?", arrayOf(accounId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        /**
         * Columns are looked up by name, so the column order of SELECT * does not matter, and SQL
         * NULL in either optional column becomes a Kotlin null.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): SettingsObject {
            return SettingsObject (
                    cursor.getString(cursor.getColumnIndex(ACCOUNT_ID)),
                    if (!cursor.isNull(cursor.getColumnIndex(SESSION_ID)))
                        cursor.getString(cursor.getColumnIndex(SESSION_ID)) else null,
                    if (!cursor.isNull(cursor.getColumnIndex(SETTINGS)))
                        cursor.getBlob(cursor.getColumnIndex(SETTINGS)) else null

            )
        }
    }

}
