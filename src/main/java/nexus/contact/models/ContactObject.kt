/*
 * Maps a contact (names, type, local identifiers and thumbnail id) to contact_table and rebuilds
 * it together with its entities. unBox reads one row, then loads entities through
 * ContactEntity.findEntitiesBy, and each entity loads its own accounts, so a decoded contact
 * carries the whole contact, entity and account graph. displayName, initials and accounts are
 * recomputed from current fields on each read and are never stored. The companion queries differ
 * mainly in filtering: the list queries drop contacts of type 'interaction', and findAllRegistered
 * keeps only contacts linked to an account that passes its status and type filters.
 */
package nexus.contact.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.NCPCore
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.extentions.displayName
import nexus.core.extentions.e164Number
import nexus.core.extentions.initials
import nexus.core.models.AccountObject

class ContactObject(
    val id: String,
    var localId: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var contactType: String? = null,
    var localThumbId: String? = null

) : DBObject {

    /**
     * Replaced by unBox from the link table; insert and update never write entities.
     */
    var entities = ArrayList<ContactEntityObject>()

    val displayName: String get() = String.displayName(firstName, lastName)

    val initials: String get() = String.initials(firstName, lastName)

    fun getThisDevice(): Boolean {
        // With no current account or config, the literal "deviceId" becomes the prefix, so the
        // result then depends only on whether id starts with that text.
        val deviceId = NCPCore.getInstance().getCurrentAccount()?.config?.deviceId ?: "deviceId"
        return id.startsWith(deviceId)
    }

    /**
     * Rebuilt on every access by concatenating each entity's accounts in entity order; an account
     * linked to two entities appears twice.
     */
    val accounts: ArrayList<AccountObject> get() = ArrayList<AccountObject>().apply {
        entities.forEach { e -> addAll(e.accounts) }
    }

    override fun insert(db: SQLiteDatabase): Long {
        val cv = ContentValues()

        cv.put(ID, id)
        cv.put(LOCAL_ID, localId)
        cv.put(FIRST_NAME, firstName)
        cv.put(LAST_NAME, lastName)
        cv.put(CONTACT_TYPE, contactType)
        cv.put(LOCAL_THUMB_ID, localThumbId)

        // REPLACE removes any row with the same id first, so insert also works as an upsert.
        return db.insert(table, cv, ConflictAlgorithm.REPLACE)
    }

    /**
     * id is only the WHERE key and never changes; every other column is overwritten, with null
     * where the field is null.
     */
    override fun update(db: SQLiteDatabase): Int {
        val cv = ContentValues()

        cv.put(LOCAL_ID, localId)
        cv.put(FIRST_NAME, firstName)
        cv.put(LAST_NAME, lastName)
        cv.put(CONTACT_TYPE, contactType)
        cv.put(LOCAL_THUMB_ID, localThumbId)

        return db.update(table, cv, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int = db.delete(table, "$ID = ?", arrayOf(id))


    // First phone entity linked to the given account, skipping NGN numbers
    fun findNumber(accountId: String): ContactEntityObject? {
        // Entities are checked in list order. One qualifies only if one of its accounts has this
        // accountId, its type is phone and its label is not NGN. Example: for [email linked to A,
        // NGN phone linked to A, mobile phone linked to A] and accountId A, the third is returned.
        entities.forEach { en ->
            en.accounts.firstOrNull { acc -> acc.accountId == accountId }?.let {
                if (en.eType == ContactEntityObject.EntityType.phone
                    && en.eLabel != ContactEntityObject.EntityLabel.NGN
                ) {
                    return en
                }
            }
        }
        return null
    }

    companion object : DAO<ContactObject, String> {

        override var table = "contact_table"

        const val ID = "id"
        const val LOCAL_ID = "localId"
        const val FIRST_NAME = "firstName"
        const val LAST_NAME = "lastName"
        const val CONTACT_TYPE = "contactType"
        const val LOCAL_THUMB_ID = "localThumbId"

        override fun createTable(): String =
            "CREATE TABLE $table " +
                    "($ID TEXT PRIMARY KEY NOT NULL, " +
                    "$LOCAL_ID TEXT, " +
                    "$FIRST_NAME TEXT, " +
                    "$LAST_NAME TEXT, " +
                    "$CONTACT_TYPE TEXT, " +
                    "$LOCAL_THUMB_ID TEXT);"


        override fun findAll(db: SQLiteDatabase): ArrayList<ContactObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            return cursor.use { ArrayList<ContactObject>().apply { while (cursor.moveToNext()) add(unBox(db, cursor)) } }
        }


        /**
         * Walks from contact through the ContactEntity link and AccountContactEntity to
         * AccountObject. It drops 'interaction' contacts (and null contactType, since NULL !=
         * 'interaction' is not true in SQL), accounts with status DELETED and accounts whose
         * accountType is 2. IFNULL turns a null type into 0, so those accounts stay. GROUP BY
         * gives one row per contact even when several entities or accounts match, and rows are
         * ordered by the account lastSeen column, newest first.
         */
        fun findAllRegistered(db: SQLiteDatabase): ArrayList<ContactObject> {
            val query = "SELECT a.* FROM $table a " +
                    "INNER JOIN ${ContactEntity.table} b ON b.${ContactEntity.CONTACT_ID} = a.${ContactObject.ID} " +
                    "INNER JOIN ${AccountContactEntity.table} c ON c.entityId = b.${ContactEntity.ENTITY_ID} " +
                    "INNER JOIN ${AccountObject.table} d ON d.accountId = c.accountId " +
                    "WHERE a.${ContactObject.CONTACT_TYPE} != 'interaction' " +
                    "AND d.status != 'DELETED' " +
                    "AND IFNULL(d.accountType, 0) != 2 " +
                    "GROUP BY a.$ID " +
                    "ORDER BY d.lastSeen DESC"

            val cursor = db.query(query, null)
            return cursor.use { ArrayList<ContactObject>().apply { while (cursor.moveToNext()) add(unBox(db, cursor)) } }
        }

        override fun findBy(db: SQLiteDatabase, id: String): ContactObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByLocalId(db: SQLiteDatabase, localId: String): ContactObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $LOCAL_ID = ?", arrayOf(localId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByEntity(db: SQLiteDatabase, value: String): ContactObject? {
            // Joins through ContactEntity to the entity table and matches the raw value, or its
            // e164Number form against formatted, the same way as ContactEntityObject.findByValue;
            // only the first row is decoded.
            val query = "SELECT * FROM $table a " +
                    "INNER JOIN ${ContactEntity.table} b ON a.$ID = b.contactId " +
                    "INNER JOIN ${ContactEntityObject.table} c ON c.${ContactEntityObject.ID} = b.entityId " +
                    "WHERE c.${ContactEntityObject.VALUE} = ? " +
                    "OR c.${ContactEntityObject.FORMATTED} = ?"

            val cursor = db.query(query, arrayOf(value, value.e164Number()))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByEntityId(db: SQLiteDatabase, id: String): ContactObject? {
            // Same joins as findByEntity, but keyed on the entity id; the first matching contact
            // or null is returned.
            val query = "SELECT * FROM $table a " +
                    "INNER JOIN ${ContactEntity.table} b ON a.$ID = b.contactId " +
                    "INNER JOIN ${ContactEntityObject.table} c ON c.${ContactEntityObject.ID} = b.entityId " +
                    "WHERE c.${ContactEntityObject.ID} = ?"

            val cursor = db.query(query, arrayOf(id))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findAllSorted(db: SQLiteDatabase): ArrayList<ContactObject> {
            val type = "interaction"
            // Contacts with a null contactType are left out as well, because NULL != 'interaction'
            // is not true in SQL; in SQLite's ascending order, null first names come first.
            val cursor = db.query("SELECT * FROM $table WHERE $CONTACT_TYPE != '$type' ORDER BY firstName ASC", null)
            return cursor.use { ArrayList<ContactObject>().apply { while (cursor.moveToNext()) add(unBox(db, cursor)) } }
        }

        fun findBySearch(db: SQLiteDatabase, text: String, limit: Int): ArrayList<ContactObject> {
            // The text is wrapped in % on both sides, so "an" matches both "Dan" and "Anna", and
            // SQLite's LIKE ignores ASCII case. Null first names sort after all others, and at
            // most limit rows are returned.
            val query = "SELECT * FROM $table WHERE $CONTACT_TYPE != 'interaction' AND ($FIRST_NAME LIKE ? OR $LAST_NAME LIKE ?) ORDER BY $FIRST_NAME ASC NULLS LAST LIMIT $limit"
            val cursor = db.query(query, arrayOf("%$text%", "%$text%"))
            return cursor.use { ArrayList<ContactObject>().apply { while (cursor.moveToNext()) add(unBox(db, cursor)) } }
        }

        /**
         * Deletes every row of contact_table only and returns the count removed.
         */
        fun deleteAll(db: SQLiteDatabase) = db.delete(table, null, null)

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ContactObject {
            // id is read without a null check because its column is NOT NULL; each nullable column
            // is tested with isNull before reading, so a SQL NULL becomes a Kotlin null.
            val id = cursor.getString(cursor.getColumnIndex(ID))
            val localIdIndex = cursor.getColumnIndex(LOCAL_ID)
            val localId = if (cursor.isNull(localIdIndex)) null else cursor.getString(localIdIndex)
            val firstNameIndex = cursor.getColumnIndex(FIRST_NAME)
            val firstName = if (cursor.isNull(firstNameIndex)) null else cursor.getString(firstNameIndex)
            val lastNameIndex = cursor.getColumnIndex(LAST_NAME)
            val lastName = if (cursor.isNull(lastNameIndex)) null else cursor.getString(lastNameIndex)
            val contactTypeIndex = cursor.getColumnIndex(CONTACT_TYPE)
            val contactType = if (cursor.isNull(contactTypeIndex)) null else cursor.getString(contactTypeIndex)
            val localThumbIdIndex = cursor.getColumnIndex(LOCAL_THUMB_ID)
            val localThumbId = if (cursor.isNull(localThumbIdIndex)) null else cursor.getString(localThumbIdIndex)

            val contact = ContactObject(
                id = id,
                localId = localId,
                firstName = firstName,
                lastName = lastName,
                contactType = contactType,
                localThumbId = localThumbId
            )
            // Loads this contact's entities, and each entity's unBox then loads its accounts, so
            // decoding one contact runs several queries.
            contact.entities = ContactEntity.findEntitiesBy(db, id)
            return contact
        }
    }
}
