/*
 * Stores wallet profile sources as rows of one SQLite table through the Selekt database API,
 * keeping scalar fields in typed columns and the display, source and description objects as JSON
 * text made by jsonSerializer. Instance methods write or remove the row keyed by id, while the
 * companion object supplies the table name, its CREATE statement and the queries that rebuild
 * objects from cursor rows through unBox. Writes, schema and reads depend on the same column-name
 * constants, so renaming one changes the stored layout.
 */
package nexus.wallet.models

import android.content.ContentValues
import android.database.Cursor

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import java.util.ArrayList

import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.core.util.Currency
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Profile
import nexus.wallet.common.Source

class ProfileSourceObject(
        var id: String
) : DBObject {
    var sourceId: String = ""
    var balance: Int? = null
    var credit: Int? = null
    var currency: Currency = Currency.USD
    var createdAt: Double? = null
    var registeredAt: Double? = null
    var state: String = "ready"
    var type: String = "generic"
    var display: Profile.ProfileSource.Display? = null
    /**
     * Both lateinit fields must be assigned before insert, update or title run, otherwise Kotlin
     * throws UninitializedPropertyAccessException; unBox assigns both.
     */
    lateinit var source: Source
    lateinit var sourceInfo: Descriptions
    var updatedAt: Double = 0.0
    var order: Int = 0

    /**
     * With the REPLACE conflict algorithm, inserting an id that already exists overwrites that row
     * instead of failing.
     */
    override fun insert(db: SQLiteDatabase): Long = run {
        val values = ContentValues()
        values.put(ID, id)
        values.put(SOURCE_ID, sourceId)
        values.put(BALANCE, balance)
        values.put(CREDIT, credit)
        // The enum is stored by name and read back with Currency.valueOf, so renaming a Currency
        // constant makes older rows fail to load.
        values.put(CURRENCY, currency.name)
        values.put(CREATED_AT, createdAt)
        values.put(REGISTERED_AT, registeredAt)
        values.put(STATE, state)
        values.put(TYPE, type)
        values.put(ORDER, order)
        values.put(UPDATED_AT, updatedAt)
        values.put(DISPLAY, jsonSerializer.toJson(display))
        values.put(SOURCE, jsonSerializer.toJson(source))
        values.put(SOURCE_INFO, jsonSerializer.toJson(sourceInfo))
        db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues()
        values.put(ID, id)
        values.put(SOURCE_ID, sourceId)
        values.put(BALANCE, balance)
        values.put(CREDIT, credit)
        values.put(CURRENCY, currency.name)
        values.put(CREATED_AT, createdAt)
        values.put(REGISTERED_AT, registeredAt)
        values.put(STATE, state)
        values.put(TYPE, type)
        values.put(ORDER, order)
        values.put(UPDATED_AT, updatedAt)
        values.put(DISPLAY, jsonSerializer.toJson(display))
        values.put(SOURCE, jsonSerializer.toJson(source))
        values.put(SOURCE_INFO, jsonSerializer.toJson(sourceInfo))
        // Only the row whose id equals this object's id is matched, and every column, id included,
        // is rewritten from the current fields.
        return db.update(table, values, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(id))
    }

    /**
     * A description without a title yields an empty string.
     */
    val title: String
        get() = sourceInfo.title ?: ""

    companion object : DAO<ProfileSourceObject, String> {
        override var table = "wallet_profile_source_table"
        override fun createTable() = "CREATE TABLE IF NOT EXISTS $table (\"$ID\" TEXT PRIMARY KEY NOT NULL, \"$SOURCE_ID\" NOT NULL DEFAULT '', \"$BALANCE\" INTEGER, \"$CREDIT\" INTEGER, \"$CURRENCY\" TEXT NOT NULL DEFAULT '', \"$CREATED_AT\" REAL, \"$REGISTERED_AT\" REAL, \"$STATE\" TEXT, \"$TYPE\" TEXT, \"$DISPLAY\" TEXT, \"$SOURCE\" TEXT, \"${SOURCE_INFO}\" TEXT, \"$UPDATED_AT\" REAL, \"$ORDER\" INTEGER NOT NULL DEFAULT 0)"

        override fun findAll(db: SQLiteDatabase): ArrayList<ProfileSourceObject> = run {
            val cursor = db.query("SELECT * FROM $table", null)
            val items = ArrayList<ProfileSourceObject>()
            // use closes the cursor even when unBox throws, but the exception still propagates, so
            // one unreadable row aborts the whole list.
            cursor.use { while (cursor.moveToNext()) items.add(unBox(db, cursor)) }
            items
        }

        /**
         * id is the primary key, so at most one row matches; no match returns null.
         */
        override fun findBy(db: SQLiteDatabase, id: String): ProfileSourceObject? = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id)).use { if (it.moveToFirst()) unBox(db, it) else null }

        /**
         * Columns are looked up by name, which is why the queries can use SELECT *. Nullable
         * numeric columns are checked with isNull first so a stored NULL becomes null instead of a
         * number.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor) =
                ProfileSourceObject(cursor.getString(cursor.getColumnIndex(ID))).apply {
                    sourceId = cursor.getString(cursor.getColumnIndex(SOURCE_ID))
                    balance = if (cursor.isNull(cursor.getColumnIndex(BALANCE))) null else cursor.getInt(cursor.getColumnIndex(BALANCE))
                    credit = if (cursor.isNull(cursor.getColumnIndex(CREDIT))) null else cursor.getInt(cursor.getColumnIndex(CREDIT))
                    currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex(CURRENCY)))
                    createdAt = if (cursor.isNull(cursor.getColumnIndex(CREATED_AT))) null else cursor.getDouble(cursor.getColumnIndex(CREATED_AT))
                    registeredAt = if (cursor.isNull(cursor.getColumnIndex(REGISTERED_AT))) null else cursor.getDouble(cursor.getColumnIndex(REGISTERED_AT))
                    state = cursor.getString(cursor.getColumnIndex(STATE))
                    type = cursor.getString(cursor.getColumnIndex(TYPE))
                    // NULL updated_at and source_order fall back to 0.0 and 0, the same as the
                    // field defaults.
                    updatedAt = (if (cursor.isNull(cursor.getColumnIndex(UPDATED_AT))) null else cursor.getDouble(cursor.getColumnIndex(UPDATED_AT))) ?: 0.0
                    order = (if (cursor.isNull(cursor.getColumnIndex(ORDER))) null else cursor.getInt(cursor.getColumnIndex(ORDER))) ?: 0
                    display = (cursor.isNull(cursor.getColumnIndex(DISPLAY)))
                            .let { if (it) null else cursor.getString(cursor.getColumnIndex(DISPLAY)) }
                            ?.let { jsonSerializer.fromJson(it, Profile.ProfileSource.Display::class.java) }
                    // A missing source column yields a fresh Source(), whereas a missing
                    // source_info below throws and makes the calling find method fail.
                    source = ((cursor.isNull(cursor.getColumnIndex(SOURCE)))
                            .let { if (it) null else cursor.getString(cursor.getColumnIndex(SOURCE)) }
                            ?.let { jsonSerializer.fromJson(it, Source::class.java) } ?: Source())
                    sourceInfo = (if (cursor.isNull(cursor.getColumnIndex(SOURCE_INFO))) null else cursor.getString(cursor.getColumnIndex(SOURCE_INFO)))?.let { jsonSerializer.fromJson(it, Descriptions::class.java) } ?: throw Exception("Description not found")
                }

        fun findAll(db: SQLiteDatabase, sourceId: String): ArrayList<ProfileSourceObject> {
            // SQLite accepts == as equality, so this returns every row with the given sourceId.
            val cursor = db.query("SELECT * FROM $table WHERE $SOURCE_ID == ?", arrayOf(sourceId))
            val items = ArrayList<ProfileSourceObject>()
            cursor.use { while (cursor.moveToNext()) items.add(unBox(db, cursor)) }
            return items
        }

        fun findAllActive(db: SQLiteDatabase): ArrayList<ProfileSourceObject> {
            // Rows are ordered by source_order, then id: orders 0, 0, 1 with ids "b", "a", "c"
            // come back as a, b, c. A row whose state is NULL is also left out, because NULL !=
            // 'removed' is not true in SQL.
            val cursor = db.query("SELECT * FROM $table WHERE $STATE != 'removed' ORDER BY $ORDER, $ID", null)
            val items = ArrayList<ProfileSourceObject>()
            cursor.use { while (cursor.moveToNext()) items.add(unBox(db, cursor)) }
            return items
        }

        /**
         * A null where clause deletes every row; the result is the number of rows deleted.
         */
        fun deleteAll(db: SQLiteDatabase): Int = db.delete(table, null, null)

        const val ID = "id"

        const val SOURCE_ID = "sourceId"
        const val BALANCE = "balance"
        const val CREDIT = "credit"
        const val CURRENCY = "currency"
        const val CREATED_AT = "createdAt"
        const val REGISTERED_AT = "registeredAt"
        const val STATE = "state"
        const val TYPE = "type"
        const val DISPLAY = "display"
        const val SOURCE = "source"
        const val SOURCE_INFO = "source_info"
        const val UPDATED_AT = "updated_at"
        /**
         * The column is not named "order" because ORDER is an SQL keyword and appears unquoted in
         * the ORDER BY of findAllActive.
         */
        const val ORDER = "source_order"

    }
}
