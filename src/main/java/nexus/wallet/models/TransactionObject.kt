/*
 * Maps a wallet transaction to one row of a SQLite table through the Selekt database wrapper.
 * Scalar fields become columns, while the refund, conversion, fee and dispute arrays and the
 * description are stored as JSON text. Each instance writes or removes its own row, keyed on
 * transactionId. The companion object acts as the DAO: it supplies the schema and turns query rows
 * back into objects through unBox. The column constants are shared by the schema, the
 * ContentValues keys and the cursor lookups, so all three stay in step.
 */
package nexus.wallet.models

import android.content.ContentValues
import android.database.Cursor

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import java.util.ArrayList

import nexus.core.jsonSerializer
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.util.Currency
import nexus.wallet.common.Conversion
import nexus.wallet.common.Dispute
import nexus.wallet.common.Fee
import nexus.wallet.common.Refund
import nexus.wallet.common.Transaction

/**
 * transactionId is the primary key and the only value in the update and delete where clauses;
 * because it is a var, changing it before update or delete targets a different row.
 */
class TransactionObject(var transactionId: String) : DBObject {

    /**
     * These defaults apply only to newly constructed objects, since unBox overwrites every field
     * from the row.
     */
    var state: String = "created"
    var category: String = "topup"
    var amount: Int = 0
    var currency: Currency = Currency.USD
    /**
     * The four arrays stay null until set; on read, only a SQL NULL column comes back as null.
     */
    var refunds: Array<Refund>? = null
    var conversions: Array<Conversion>? = null
    var fees: Array<Fee>? = null
    var disputes: Array<Dispute>? = null
    /**
     * Never null: a NULL description column reads back as a fresh default TransactionDescription.
     */
    var description: Transaction.TransactionDescription = Transaction.TransactionDescription()
    var note: String? = null
    var createdAt: Double? = null
    var completedAt: Double? = null
    var refundedAt: Double? = null
    var disputedAt: Double? = null
    var revertedAt: Double? = null

    /**
     * With REPLACE, inserting an existing transactionId overwrites that row instead of failing.
     */
    override fun insert(db: SQLiteDatabase) = db.insert(table,
        ContentValues().apply {
            put(TRANSACTION_ID, transactionId)
            put(STATE, state)
            put(CATEGORY, category)
            put(AMOUNT, amount)
            // Currency is stored by enum name so that unBox can restore it with valueOf.
            put(CURRENCY, currency.name)
            put(NOTE, note)
            put(CREATED_AT, createdAt)
            put(COMPLETED_AT, completedAt)
            put(REFUNDED_AT, refundedAt)
            put(DISPUTED_AT, disputedAt)
            put(REVERTED_AT, revertedAt)
            put(REFUNDS, jsonSerializer.toJson(refunds))
            put(CONVERSIONS, jsonSerializer.toJson(conversions))
            put(FEES, jsonSerializer.toJson(fees))
            put(DISPUTES, jsonSerializer.toJson(disputes))
            put(DESCRIPTION, jsonSerializer.toJson(description))
        }, ConflictAlgorithm.REPLACE)

    /**
     * Rewrites every column of the row matching the current transactionId; if no row matches,
     * nothing is written, unlike insert.
     */
    override fun update(db: SQLiteDatabase) = db.update(table,
        ContentValues().apply {
            put(TRANSACTION_ID, transactionId)
            put(STATE, state)
            put(CATEGORY, category)
            put(AMOUNT, amount)
            put(CURRENCY, currency.name)
            put(NOTE, note)
            put(CREATED_AT, createdAt)
            put(COMPLETED_AT, completedAt)
            put(REFUNDED_AT, refundedAt)
            put(DISPUTED_AT, disputedAt)
            put(REVERTED_AT, revertedAt)
            put(REFUNDS, jsonSerializer.toJson(refunds))
            put(CONVERSIONS, jsonSerializer.toJson(conversions))
            put(FEES, jsonSerializer.toJson(fees))
            put(DISPUTES, jsonSerializer.toJson(disputes))
            put(DESCRIPTION, jsonSerializer.toJson(description))
        }, "$TRANSACTION_ID = ?", arrayOf(transactionId), ConflictAlgorithm.REPLACE)

    /**
     * Removes at most one row, since transactionId is the primary key.
     */
    override fun delete(db: SQLiteDatabase) = db.delete(table, "$TRANSACTION_ID = ?", arrayOf(transactionId))

    companion object: DAO<TransactionObject, String> {

        override var table = "wallet_transaction_table"; const val TRANSACTION_ID = "transactionId"; const val STATE = "state"; const val CATEGORY = "category";
        const val AMOUNT = "amount"; const val CURRENCY = "currency"; const val REFUNDS = "refunds"; const val CONVERSIONS = "conversions"; const val FEES = "fees";
        const val DISPUTES = "disputes"; const val DESCRIPTION = "description"; const val NOTE = "note"; const val CREATED_AT = "createdAt"; const val COMPLETED_AT = "completedAt";
        const val REFUNDED_AT = "refundedAt"; const val DISPUTED_AT = "disputedAt"; const val REVERTED_AT = "revertedAt"

        // Returns the DDL text for the caller to execute. IF NOT EXISTS leaves an existing table
        // unchanged, so newly added columns do not reach it. Nullable fields map to columns
        // without NOT NULL, and the timestamps are REAL so they can hold the Double values.
        override fun createTable(): String = "CREATE TABLE IF NOT EXISTS $table (\"$TRANSACTION_ID\" TEXT PRIMARY KEY NOT NULL, \"$STATE\" TEXT KEY NOT NULL DEFAULT '', \"$CATEGORY\" TEXT KEY NOT NULL DEFAULT '', "+
            "\"$AMOUNT\" INTEGER NOT NULL DEFAULT 0, \"$CURRENCY\" TEXT NOT NULL DEFAULT '', \"$REFUNDS\" TEXT, \"$CONVERSIONS\" TEXT, \"$FEES\" TEXT, "+
            "\"$DISPUTES\" TEXT, \"$DESCRIPTION\" TEXT, \"$NOTE\" TEXT, \"$CREATED_AT\" REAL, \"$COMPLETED_AT\" REAL, \"$REFUNDED_AT\" REAL, \"$DISPUTED_AT\" REAL, \"$REVERTED_AT\" REAL)"

        // There is no ORDER BY, so rows come back in whatever order SQLite yields; use closes the
        // cursor even if unBox throws.
        override fun findAll(db: SQLiteDatabase): ArrayList<TransactionObject> = ArrayList<TransactionObject>().apply { db.query("SELECT * FROM $table", null).use {
            while(it.moveToNext()) add(unBox(db, it)) }
        }

        // limit and offset are placed directly into the SQL text; for example, limit 20 and offset
        // 40 skips 40 rows and returns the next 20.
        fun findAll(db: SQLiteDatabase, limit: Int, offset: Int): ArrayList<TransactionObject> = ArrayList<TransactionObject>().apply {
            db.query("SELECT * FROM $table LIMIT $limit OFFSET $offset", null).use { while(it.moveToNext()) add(unBox(db, it)) } }

        // Returns null when no row matches; moveToFirst positions the cursor on the only row the
        // key can match.
        override fun findBy(db: SQLiteDatabase, id: String): TransactionObject? =
            db.query("SELECT * FROM $table WHERE $TRANSACTION_ID = ?", arrayOf(id))
                .use { if(it.moveToFirst()) unBox(db, it) else null }

        // Reads the cursor's current row, so the caller must already have moved the cursor onto
        // one. Columns are looked up by name, so column order does not matter, but the query must
        // select every column.
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): TransactionObject =
            TransactionObject(cursor.getString(cursor.getColumnIndex(TRANSACTION_ID))).apply {
                state = cursor.getString(cursor.getColumnIndex(STATE))
                category = cursor.getString(cursor.getColumnIndex(CATEGORY))
                amount = cursor.getInt(cursor.getColumnIndex(AMOUNT))
                // valueOf throws if the stored text is not an enum name, including the
                // empty-string column default.
                currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex(CURRENCY)))
                // isNull is checked first so that absent values become Kotlin null instead of the
                // zero getDouble would return.
                note = cursor.getColumnIndex(NOTE).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                createdAt = cursor.getColumnIndex(CREATED_AT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                completedAt = cursor.getColumnIndex(COMPLETED_AT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                refundedAt = cursor.getColumnIndex(REFUNDED_AT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                disputedAt = cursor.getColumnIndex(DISPUTED_AT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                revertedAt = cursor.getColumnIndex(REVERTED_AT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                // JSON is parsed only for non-NULL columns; the safe call skips decoding
                // otherwise.
                refunds = cursor.getColumnIndex(REFUNDS).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                    ?.let { jsonSerializer.fromJson(it, Array<Refund>::class.java) }
                conversions = cursor.getColumnIndex(CONVERSIONS).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                    ?.let { jsonSerializer.fromJson(it, Array<Conversion>::class.java) }
                fees = cursor.getColumnIndex(FEES).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                    ?.let { jsonSerializer.fromJson(it, Array<Fee>::class.java) }
                disputes = cursor.getColumnIndex(DISPUTES).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                    ?.let { jsonSerializer.fromJson(it, Array<Dispute>::class.java) }
                description = cursor.getColumnIndex(DESCRIPTION).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                    ?.let { jsonSerializer.fromJson(it, Transaction.TransactionDescription::class.java) } ?: Transaction.TransactionDescription()
            }

        // A null where clause deletes every row in the table.
        fun deleteAll(db: SQLiteDatabase) = db.delete(table, null, null)
    }
}
