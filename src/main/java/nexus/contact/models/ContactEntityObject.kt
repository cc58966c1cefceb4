/*
 * Maps one contact entity (a value with its formatted form, type and label) to a row of
 * contact_entity_table and back. The instance methods write that row through ContentValues. The
 * companion DAO builds the schema, runs the lookups and turns each cursor row into an object with
 * unBox. unBox also loads the entity's linked accounts through AccountContactEntity, so each
 * returned row costs one extra query. The two join queries walk from entity to account through the
 * AccountContactEntity link table, one returning the entity and the other the account.
 */
package nexus.contact.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.extentions.e164Number
import nexus.core.models.AccountObject

class ContactEntityObject(
    var id: String,
    var value: String,
    var formatted: String,
    var eType: String,
    var eLabel: String
) : DBObject {

    /**
     * Filled only by unBox from the link table; insert, update and delete never write it.
     */
    var accounts = listOf<AccountObject>()

    override fun insert(db: SQLiteDatabase): Long {
        val cv = ContentValues()

        cv.put(ID, id)
        cv.put(VALUE, value)
        cv.put(FORMATTED, formatted)
        cv.put(E_TYPE, eType)
        cv.put(E_LABEL, eLabel)

        // With REPLACE, any row sharing this value (the primary key) or this id (UNIQUE) is
        // removed first, so inserting a known number under a new id replaces the old row.
        return db.insert(table, cv, ConflictAlgorithm.REPLACE)
    }

    /**
     * value is left out because it is the primary key, so changing an entity's number needs delete
     * plus insert rather than update.
     */
    override fun update(db: SQLiteDatabase): Int {
        val cv = ContentValues()

        cv.put(E_TYPE, eType)
        cv.put(E_LABEL, eLabel)
        cv.put(FORMATTED, formatted)

        return db.update(table, cv, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int = db.delete(table, "$ID = ?", arrayOf(id))

    companion object : DAO<ContactEntityObject, String> {

        override var table = "contact_entity_table"

        const val ID = "id"
        const val VALUE = "value"
        const val FORMATTED = "formatted"
        const val E_TYPE = "eType"
        const val E_LABEL = "eLabel"

        // value is the primary key and id is only UNIQUE, yet update, delete and findBy all locate
        // rows by id.
        override fun createTable(): String =
            "CREATE TABLE \"$table\" (" +
                    "\"$VALUE\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$FORMATTED\" TEXT NOT NULL, " +
                    "\"$ID\" TEXT NOT NULL UNIQUE, " +
                    "\"$E_TYPE\" TEXT, " +
                    "\"$E_LABEL\" TEXT)"

        override fun findAll(db: SQLiteDatabase): ArrayList<ContactEntityObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            return cursor.use { ArrayList<ContactEntityObject>().apply { while (cursor.moveToNext()) add(unBox(db, cursor)) } }
        }

        override fun findBy(db: SQLiteDatabase, id: String): ContactEntityObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByValue(db: SQLiteDatabase, value : String): ContactEntityObject? {
            // Matches a row whose raw value equals the input or whose formatted column equals the
            // input's e164Number form, so one query covers both stored shapes; only the first
            // match is returned.
            val cursor = db.query("SELECT * FROM $table WHERE $VALUE = ? OR $FORMATTED = ?", arrayOf(value, value.e164Number()))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByAccountId(db: SQLiteDatabase, accountId: String): ContactEntityObject? {
            // The inner joins keep only entities that have a link row whose account exists in the
            // account table; with several matches only the first row is decoded.
            val query = "SELECT a.* FROM ${ContactEntityObject.table} a " +
                    "INNER JOIN ${AccountContactEntity.table} b ON a.${ContactEntityObject.ID} = b.entityId " +
                    "INNER JOIN ${AccountObject.table} c ON c.accountId = b.accountId " +
                    "WHERE b.accountId = ?"

            val cursor = db.query(query, arrayOf(accountId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findAccount(db: SQLiteDatabase, entityId: String): AccountObject? {
            // Same joins read the other way: selects the account columns and decodes them with
            // AccountObject.unBox, giving the first linked account or null.
            val query = "SELECT c.* FROM ${ContactEntityObject.table} a " +
                    "INNER JOIN ${AccountContactEntity.table} b ON a.${ContactEntityObject.ID} = b.entityId " +
                    "INNER JOIN ${AccountObject.table} c ON c.accountId = b.accountId " +
                    "WHERE a.${ContactEntityObject.ID} = ?"

            val cursor = db.query(query, arrayOf(entityId))
            return cursor.use { if (cursor.moveToFirst()) AccountObject.unBox(db, cursor) else null }
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ContactEntityObject {

            val entity = ContactEntityObject(
                id = cursor.getString(cursor.getColumnIndex(ID)),
                value = cursor.getString(cursor.getColumnIndex(VALUE)),
                formatted = cursor.getString(cursor.getColumnIndex(FORMATTED)),
                eType = cursor.getString(cursor.getColumnIndex(E_TYPE)),
                eLabel = cursor.getString(cursor.getColumnIndex(E_LABEL))
            )
            // Each decoded entity triggers this lookup, so findAll runs one extra query per row.
            entity.accounts = AccountContactEntity.find(db, entity.id)

            return entity
        }
    }

    object EntityType {
        const val phone = "phone"
        const val email = "email"
    }

    object EntityLabel {
        const val NGN = "NGN"
        const val MAIN = "MAIN"
        const val mobile = "mobile"
        const val home = "home"
        const val work = "work"
        const val iphone = "iphone"
        const val pager = "pager"
        const val otherFax = "otherFax"
        const val homeFax = "homeFax"
        const val workFax = "workFax"
        const val other = "other"
    }
}
