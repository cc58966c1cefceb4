/*
 * Stores and queries the link rows that assign contact entities to accounts, one accountId and
 * entityId pair per row. Instances write their own row through insert, update and delete. The
 * companion builds the table and runs the queries, turning each cursor row back into an object
 * through the unBox of the model whose columns were selected. The table has no primary key or
 * unique constraint, so the same pair can be stored more than once.
 */
package nexus.contact.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.models.AccountObject

class AccountContactEntity(
    val accountId: String,
    val entityId: String
): DBObject {

    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(ACCOUNT_ID, accountId)
            put(ENTITY_ID, entityId)
        }
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues().apply {
            put(ACCOUNT_ID, accountId)
            put(ENTITY_ID, entityId)
        }
        // Matches on accountId alone, so every row of that account is rewritten: with rows (A, e1)
        // and (A, e2), updating with (A, e3) leaves two (A, e3) rows.
        return db.update(table, values, "$ACCOUNT_ID = ?", arrayOf(accountId), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        // Removes every row holding exactly this pair, duplicates included, and returns how many
        // rows were removed.
        return db.delete(
            table, "$ACCOUNT_ID = ? AND $ENTITY_ID = ?", arrayOf(accountId, entityId)
        )
    }

    companion object: DAO<AccountContactEntity, String> {
        override var table = "account_contact_entity_assignees"
        const val ACCOUNT_ID = "accountId"
        const val ENTITY_ID = "entityId"

        override fun createTable(): String {
            // Both foreign keys cascade, so deleting an account or an entity drops its link rows,
            // provided SQLite foreign key enforcement is switched on for the connection.
            return "CREATE TABLE \"$table\" " +
                    "(\"$ACCOUNT_ID\" TEXT NOT NULL, " +
                    "\"$ENTITY_ID\" TEXT NOT NULL, " +
                    "FOREIGN KEY (\"$ACCOUNT_ID\") REFERENCES \"${AccountObject.table}\" (\"accountId\") ON DELETE CASCADE, " +
                    "FOREIGN KEY (\"$ENTITY_ID\") REFERENCES \"${ContactEntityObject.table}\" (\"id\") ON DELETE CASCADE)"
        }

        /**
         * Finds all AccountContactEntity objects from table.
         *
         * @param db The targeted database.
         */
        override fun findAll(db: SQLiteDatabase): ArrayList<AccountContactEntity> {
            val cursor = db.query("SELECT * FROM $table", null)
            val items = ArrayList<AccountContactEntity>()

            while(cursor.moveToNext()) {
                items.add(unBox(db, cursor))
            }

            cursor.close()
            return items
        }

        override fun findBy(db: SQLiteDatabase, id: String): AccountContactEntity? {
            // The id is treated as an accountId; with no ORDER BY, which of an account's rows
            // comes back first is not defined.
            val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ?", arrayOf(id))

            if(cursor.moveToFirst()) {
                return unBox(db, cursor).also { cursor.close() }
            }

            cursor.close()
            return null
        }

        fun find(db: SQLiteDatabase, accountId: String, entityId: String): AccountContactEntity? {
            val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ? AND $ENTITY_ID = ?", arrayOf(accountId, entityId))

            if(cursor.moveToFirst()) {
                return unBox(db, cursor).also { cursor.close() }
            }

            cursor.close()
            return null
        }

        fun findByEntity(db: SQLiteDatabase, entityId: String): ArrayList<ContactEntityObject> {
            // Yields one ContactEntityObject per link row, so the same entity repeats once for
            // each account it is assigned to; SELECT * carries both tables' columns, and unBox
            // reads them by name.
            val cursor = db.query("SELECT * FROM $table a INNER JOIN ${ContactEntityObject.table} b ON a.$ENTITY_ID = b.id WHERE a.$ENTITY_ID = ?", arrayOf(entityId))
            val items = ArrayList<ContactEntityObject>()

            while(cursor.moveToNext()) {
                items.add(ContactEntityObject.unBox(db, cursor))
            }

            cursor.close()
            return items
        }

        // Lookup by phone number is not supported; always returns null.
        fun findByNumber(db: SQLiteDatabase, phoneNumber: String): AccountObject? {
            return null
        }

        fun findByAccount(db: SQLiteDatabase, accountId: String): ArrayList<ContactEntityObject> {
            val cursor = db.query("SELECT * FROM $table a INNER JOIN ${ContactEntityObject.table} b ON a.$ENTITY_ID = b.id WHERE a.$ACCOUNT_ID = ?", arrayOf(accountId))
            val items = ArrayList<ContactEntityObject>()

            while(cursor.moveToNext()) {
                items.add(ContactEntityObject.unBox(db, cursor))
            }

            cursor.close()
            return items
        }

        fun find(db: SQLiteDatabase, entityId: String): ArrayList<AccountObject> {
            // Joins the account table through accountId to list every account the entity is
            // assigned to.
            val cursor = db.query("SELECT * FROM $table a INNER JOIN ${AccountObject.table} b ON a.$ACCOUNT_ID = b.accountId WHERE a.$ENTITY_ID = ?", arrayOf(entityId))
            val items = ArrayList<AccountObject>()

            while(cursor.moveToNext()) {
                items.add(AccountObject.unBox(db, cursor))
            }

            cursor.close()
            return items
        }

        fun findContact(db: SQLiteDatabase, accountId: String): ContactObject? {
            // Walks from the account link to the entity, then through the contact link to the
            // contact; only the first contact found is returned, even when several match.
            val cursor = db.query("SELECT * FROM $table a " +
                    "INNER JOIN ${ContactEntity.table} c ON a.$ENTITY_ID = c.${ContactEntity.ENTITY_ID} " +
                    "INNER JOIN ${ContactObject.table} d ON d.id = c.${ContactEntity.CONTACT_ID} " +
                    "WHERE a.$ACCOUNT_ID = ?", arrayOf(accountId))

            if(cursor.moveToFirst()) {
                return ContactObject.unBox(db, cursor).also { cursor.close() }
            }

            cursor.close()
            return null
        }

        fun findAllByAccount(db: SQLiteDatabase, accountId: String): ArrayList<AccountContactEntity> {
            // Uses the same filter as findBy, but keeps every row of the account instead of only
            // the first.
            val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ?", arrayOf(accountId))
            val items = ArrayList<AccountContactEntity>()

            while(cursor.moveToNext()) {
                items.add(unBox(db, cursor))
            }

            cursor.close()
            return items
        }

        fun deleteByAccount(db: SQLiteDatabase, accountId: String): Int {
            return db.delete(table, "$ACCOUNT_ID = ?", arrayOf(accountId))
        }

        fun deleteByEntity(db: SQLiteDatabase, entityId: String): Int {
            return db.delete(table, "$ENTITY_ID = ?", arrayOf(entityId))
        }

        fun delete(db: SQLiteDatabase, accountId: String, type: ContactEntityObject.EntityType): Int {
            // The subquery gathers the ids of this account's entities whose eType equals
            // type.toString(). The outer delete then removes all link rows with those ids, for any
            // account: if A and B both hold e1 of that type, delete(A, type) drops both rows.
            return db.delete(table,
                "$ENTITY_ID IN(SELECT a.$ENTITY_ID FROM $table a INNER JOIN ${ContactEntityObject.table} b ON b.id = a.$ENTITY_ID WHERE a.$ACCOUNT_ID = ? AND b.eType = ?)",
                arrayOf(accountId, type.toString()))
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): AccountContactEntity {
            // Expects the cursor to sit on a row that has both columns, as the find methods
            // position it before calling.
            val assigneeId: String = cursor.getString(cursor.getColumnIndex(ACCOUNT_ID))
            val leadId: String = cursor.getString(cursor.getColumnIndex(ENTITY_ID))

            return AccountContactEntity(assigneeId, leadId)
        }
    }
}
