/*
 * Stores one wallet profile per account in a SQLite table and reads it back. Instances write or
 * remove their own row, keyed by accountId, while the companion object creates the table, runs
 * queries and rebuilds objects from cursor rows in unBox. The limits, spent and sources values are
 * saved as JSON text through jsonSerializer and parsed again on read.
 */
package nexus.wallet.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.wallet.common.Profile

/**
 * Both limits and spent are lateinit, so each must be assigned before insert or update runs, or
 * Kotlin throws on the read.
 */
class ProfileObject(var accountId: String) : DBObject {

    override fun insert(db: SQLiteDatabase): Long {
        val cv = ContentValues()
        cv.put(ACCOUNT_ID, accountId)
        cv.put(LEVEL, level)
        cv.put(CURRENCY, currency)
        cv.put(LIMITS, jsonSerializer.toJson(limits))
        cv.put(SPENT, jsonSerializer.toJson(spent))
        cv.put(SOURCES, jsonSerializer.toJson(sources))
        // REPLACE turns a second insert for the same accountId (the primary key) into an overwrite
        // of the existing row.
        return db.insert(table, cv, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val cv = ContentValues()
        cv.put(ACCOUNT_ID, accountId)
        cv.put(LEVEL, level)
        cv.put(CURRENCY, currency)
        cv.put(LIMITS, jsonSerializer.toJson(limits))
        cv.put(SPENT, jsonSerializer.toJson(spent))
        cv.put(SOURCES, jsonSerializer.toJson(sources))
        // Matches on accountId, so it changes at most one row and returns 0 when no row exists for
        // this account yet.
        return db.update(table, cv, "$ACCOUNT_ID = ?", arrayOf(accountId), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ACCOUNT_ID = ?", arrayOf(accountId))
    }

    var level = 0
    var currency: String? = null
    lateinit var limits: Profile.Limits
    lateinit var spent: Profile.Spent
    var sources = arrayOf<String>()

    companion object : DAO<ProfileObject, String> {

        override fun createTable(): String {
            return "CREATE TABLE IF NOT EXISTS $table " +
                    "(\"$ACCOUNT_ID\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$LEVEL\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$CURRENCY\" TEXT, " +
                    "\"$LIMITS\" REAL, " +
                    "\"$SPENT\" TEXT, " +
                    "\"$SOURCES\" TEXT)"
        }

        override var table = "wallet_profile_table"

        override fun findAll(db: SQLiteDatabase): ArrayList<ProfileObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            val items = ArrayList<ProfileObject>()
            cursor.use { while (cursor.moveToNext()) items.add(unBox(db, cursor)) }
            return items
        }

        override fun findBy(db: SQLiteDatabase, accountId: String): ProfileObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ?", arrayOf(accountId))
            // Only the first row is used, and since accountId is the primary key there is never
            // more than one.
            cursor.use { if (cursor.moveToFirst()) return unBox(db, cursor) }
            return null
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ProfileObject {
            val model = ProfileObject(cursor.getString(cursor.getColumnIndex(ACCOUNT_ID)))
            model.level = cursor.getInt(cursor.getColumnIndex(LEVEL))
            model.currency = if (cursor.isNull(cursor.getColumnIndex(CURRENCY))) null else cursor.getString(cursor.getColumnIndex(CURRENCY))
            // Falls back to a default Limits when the column is null or parsing gives null, so the
            // lateinit field is always set after unBox.
            model.limits = (if (cursor.isNull(cursor.getColumnIndex(LIMITS))) null else jsonSerializer.fromJson(cursor.getString(cursor.getColumnIndex(LIMITS)), Profile.Limits::class.java)) ?: Profile.Limits()
            model.spent = (if (cursor.isNull(cursor.getColumnIndex(SPENT))) null else jsonSerializer.fromJson(cursor.getString(cursor.getColumnIndex(SPENT)), Profile.Spent::class.java)) ?: Profile.Spent()
            // The empty array's javaClass supplies the Array<String> type that the JSON parser
            // needs.
            model.sources = (if (cursor.isNull(cursor.getColumnIndex(SOURCES))) null else jsonSerializer.fromJson(cursor.getString(cursor.getColumnIndex(SOURCES)), arrayOf<String>().javaClass)) ?: arrayOf<String>()
            return model
        }

        fun deleteAll(db: SQLiteDatabase): Int {
            // A null where clause matches every row, so this empties the table and returns how
            // many rows were removed.
            return db.delete(table, null, null)
        }

        const val ACCOUNT_ID = "accountId"
        const val LEVEL = "level"
        const val CURRENCY = "currency"
        const val LIMITS = "limits"
        const val SPENT = "spent"
        const val SOURCES = "sources"
    }

}
