/*
 * Stores and queries the link rows that tie contacts to contact entities, one contactId and
 * entityId pair per row. The companion builds the table and runs lookups that follow these links
 * to entities, or further through the account link table to accounts. Instances write their own
 * row. The column name properties are mutable and are read each time a query string is built.
 */
package nexus.contact.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.models.AccountObject

class ContactEntity(
    val contactId: String,
    val entityId: String
): DBObject {

    companion object: DAO<ContactEntity, String> {
        override var table = "contact_entity_contact_assignees"
        var CONTACT_ID = "contactId"
        var ENTITY_ID = "entityId"

        override fun createTable(): String {
            // Unlike the account link table, identifiers here are unquoted; both foreign keys
            // cascade on delete when SQLite foreign key enforcement is on.
            return  "CREATE TABLE $table " +
                    "($CONTACT_ID TEXT NOT NULL, " +
                    "$ENTITY_ID  TEXT NOT NULL, " +
                    "FOREIGN KEY ($CONTACT_ID) REFERENCES ${ContactObject.table} (id) ON " +
                    "DELETE CASCADE, " +
                    "FOREIGN KEY ($ENTITY_ID) REFERENCES ${ContactEntityObject.table} (id) ON " +
                    "DELETE CASCADE);"
        }

        /**
         * Drops every entity link of the contact and returns the number of rows removed.
         */
        fun deleteByContact(db: SQLiteDatabase, contactId: String): Int {
            return db.delete(table, "$CONTACT_ID = ?", arrayOf(contactId))
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<ContactEntity> {
            TODO("Not yet implemented")
        }

        override fun findBy(db: SQLiteDatabase, id: String): ContactEntity? {
            TODO("Not yet implemented")
        }

        fun findEntitiesBy(db: SQLiteDatabase, contactId: String): ArrayList<ContactEntityObject> {
            // Selects only b.*, so the row passed to ContactEntityObject.unBox holds just the
            // entity's columns; cursor.use closes the cursor even if unBox throws.
            val query = "SELECT b.* FROM $table a" +
                    " INNER JOIN ${ContactEntityObject.table} b" +
                    " ON a.${ENTITY_ID} = b.id" +
                    " WHERE a.${ContactEntity.CONTACT_ID} = ?"
            val cursor = db.query(query, arrayOf(contactId))
            val items = ArrayList<ContactEntityObject>()

            cursor.use {
                while(cursor.moveToNext()) {
                    items.add(ContactEntityObject.unBox(db, cursor))
                }
            }

            return items
        }

        fun findAccountsBy(db: SQLiteDatabase, contactId: String): ArrayList<AccountObject> {
            // An account comes back once per path: a contact linked to e1 and e2, both assigned to
            // account A, yields A twice.
            val query = "SELECT * FROM $table a" +
                    " INNER JOIN ${AccountContactEntity.table} b" +
                    " ON a.${ENTITY_ID} = b.${AccountContactEntity.ENTITY_ID}" +
                    " INNER JOIN ${AccountObject.table} c" +
                    " ON c.accountId = b.${AccountContactEntity.ACCOUNT_ID}" +
                    " WHERE a.${ContactEntity.CONTACT_ID} = ?"
            val cursor = db.query(query, arrayOf(contactId))
            val items = ArrayList<AccountObject>()

            cursor.use {
                while(cursor.moveToNext()) {
                    items.add(AccountObject.unBox(db, cursor))
                }
            }

            return items
        }

        fun find(db: SQLiteDatabase, contactId: String, entityId: String): ContactEntity? {
            // Returning from inside use still closes the cursor; only the first matching row is
            // read.
            val cursor = db.query("SELECT * FROM $table WHERE $CONTACT_ID = " +
                    "? AND entityId = ?", arrayOf(contactId, entityId))

            cursor.use {
                if(cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }

            return null
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ContactEntity {
            val contactId: String = cursor.getString(
                cursor.getColumnIndex(ContactEntity.CONTACT_ID))
            val leadId: String = cursor.getString(
                cursor.getColumnIndex(ENTITY_ID))

            return ContactEntity(contactId, leadId)
        }
    }

    /**
     * With no unique constraint on the table, REPLACE has nothing to conflict with, so repeating
     * an insert adds a second identical row.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(CONTACT_ID, contactId)
            put(ENTITY_ID, entityId)
        }

        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues().apply {
            put(CONTACT_ID, contactId)
            put(ENTITY_ID, entityId)
        }

        // Matches on contactId alone, so every row of that contact gets this entityId.
        return db.update(
            table, values, "$CONTACT_ID = ?", arrayOf(contactId), ConflictAlgorithm.REPLACE
        )
    }

    override fun delete(db: SQLiteDatabase): Int {
        // Removes each row holding exactly this pair and returns the count.
        return db.delete(
            table, "$CONTACT_ID = ? AND $ENTITY_ID = ?", arrayOf(contactId, entityId)
        )
    }
}
