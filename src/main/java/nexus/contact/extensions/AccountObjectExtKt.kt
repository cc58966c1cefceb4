/*
 * Loads accounts joined through the account-entity-contact tables, so a linked contact's names can
 * replace the account's own. Every query uses the same chain of left outer joins and groups by
 * accountId, giving one row per account. Each row goes through unBoxContacts, which calls unBox
 * and then applies the aliased c_firstName and c_lastName columns. Accounts with no linked contact
 * still appear, with null aliases, and keep their stored names.
 */
@file:JvmName("AccountObjectExtKt")

package nexus.contact.extensions

import android.database.Cursor
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactEntity
import nexus.contact.models.ContactEntityObject
import nexus.contact.models.ContactObject
import nexus.core.models.AccountObject

fun AccountObject.Companion.findAllContacts(db: SQLiteDatabase): ArrayList<AccountObject> {
    // Left outer joins keep accounts without a contact. When several contacts match, GROUP BY
    // leaves one row, and SQLite takes the contact columns from one row of that group.
    val query = "SELECT acc.*, con.firstName AS c_firstName, con.lastName AS c_lastName FROM " +
            "${AccountObject.table} acc LEFT OUTER JOIN " +
            "${AccountContactEntity.table} acc_ent ON acc.accountId = acc_ent.accountId LEFT OUTER JOIN " +
            "${ContactEntityObject.table} ent ON ent.id = acc_ent.entityId LEFT OUTER JOIN " +
            "${ContactEntity.table} con_ent ON con_ent.entityId = ent.id LEFT OUTER JOIN " +
            "${ContactObject.table} con ON con.id == con_ent.contactId GROUP BY acc.accountId"
    val items = ArrayList<AccountObject>()
    // use closes the cursor even if unboxing throws.
    db.query(query, null).use { cursor ->
        while (cursor.moveToNext()) {
            val acc = unBoxContacts(db, cursor)
            items.add(acc)
        }
    }
    return items
}

fun AccountObject.Companion.findByContacts(db: SQLiteDatabase, id: String): AccountObject? {
    val query = "SELECT acc.*, con.firstName AS c_firstName, con.lastName AS c_lastName FROM " +
            "${AccountObject.table} acc LEFT OUTER JOIN " +
            "${AccountContactEntity.table} acc_ent ON acc.accountId = acc_ent.accountId LEFT OUTER JOIN " +
            "${ContactEntityObject.table} ent ON ent.id = acc_ent.entityId LEFT OUTER JOIN " +
            "${ContactEntity.table} con_ent ON con_ent.entityId = ent.id LEFT OUTER JOIN " +
            "${ContactObject.table} con ON con.id == con_ent.contactId WHERE acc.accountId = ? GROUP BY acc.accountId ORDER BY con.firstName DESC, con.lastName DESC"

    return db.query(query, arrayOf(id)).use { cursor ->
        if (cursor.moveToFirst()) {
            unBoxContacts(db, cursor)
        } else null
    }
}

fun AccountObject.Companion.findBySearchContacts(db: SQLiteDatabase, searchText: String, limit: Int): ArrayList<AccountObject> {
    // Wrapping in % gives a substring match, so "ann" becomes "%ann%" and matches "Joanna". Any %
    // or _ inside searchText also acts as a wildcard.
    val q = "%$searchText%"
    // Only the account's own userName, firstName and lastName are searched, not contact names.
    // LIMIT applies after grouping, so it caps the number of accounts returned.
    val query = "SELECT acc.*, con.firstName AS c_firstName, con.lastName AS c_lastName FROM " +
            "$table acc LEFT OUTER JOIN " +
            "${AccountContactEntity.table} acc_ent ON acc.accountId = acc_ent.accountId LEFT OUTER JOIN " +
            "${ContactEntityObject.table} ent ON ent.id = acc_ent.entityId LEFT OUTER JOIN " +
            "${ContactEntity.table} con_ent ON con_ent.entityId = ent.id LEFT OUTER JOIN " +
            "${ContactObject.table} con ON con.id == con_ent.contactId " +
            "WHERE acc.userName LIKE ? OR acc.firstName LIKE ? OR acc.lastName LIKE ? " +
            "GROUP BY acc.accountId LIMIT $limit"
    val items = ArrayList<AccountObject>()
    db.query(query, arrayOf(q, q, q)).use { cursor ->
        while (cursor.moveToNext()) {
            val acc = unBoxContacts(db, cursor)
            items.add(acc)
        }
    }
    return items
}

fun AccountObject.Companion.findAllContacts(db: SQLiteDatabase, accountIds: Array<String>): ArrayList<AccountObject> {
    // One "?" is emitted per id, and joinToString separates them with ", ". Three ids give "IN (?,
    // ?, ?)", bound in order from accountIds.
    var query = "SELECT acc.*, con.firstName AS c_firstName, con.lastName AS c_lastName FROM " +
            "$table acc LEFT OUTER JOIN " +
            "${AccountContactEntity.table} acc_ent ON acc.accountId = acc_ent.accountId LEFT OUTER JOIN " +
            "${ContactEntityObject.table} ent ON ent.id = acc_ent.entityId LEFT OUTER JOIN " +
            "${ContactEntity.table} con_ent ON con_ent.entityId = ent.id LEFT OUTER JOIN " +
            "${ContactObject.table} con ON con.id == con_ent.contactId " +
            "WHERE acc.accountId IN (${accountIds.joinToString {
                "?"
            }}) GROUP BY acc.accountId"
    val items = ArrayList<AccountObject>()
    db.query(query, accountIds).use { cursor ->
        while (cursor.moveToNext()) {
            val acc = unBoxContacts(db, cursor)
            items.add(acc)
        }
    }
    return items
}

/**
 * Contact names replace the account's names as a pair. If the contact has "Anna" with a null last
 * name, an account "Ann Lee" becomes "Anna" with a null last name. A contact with only "Smith"
 * gives a null first name and "Smith". A contact with neither name leaves "Ann Lee" unchanged.
 */
fun AccountObject.Companion.unBoxContacts(db: SQLiteDatabase, cursor: Cursor): AccountObject {
    val account = unBox(db, cursor)
    var setFromContact = false
    // The column check lets this run on cursors without the alias columns. In that case the
    // account comes back exactly as unBox built it.
    if (cursor.getColumnIndex("c_firstName") != -1) {
        val index = cursor.getColumnIndex("c_firstName")
        val name = if (cursor.isNull(index)) null else cursor.getString(index)
        if (name != null) {
            account.firstName = name
            account.lastName = null
            setFromContact = true
        }
    }
    if (cursor.getColumnIndex("c_lastName") != -1) {
        val index = cursor.getColumnIndex("c_lastName")
        val name = if (cursor.isNull(index)) null else cursor.getString(index)
        if (name != null) {
            account.lastName = name
            if (!setFromContact) {
                account.firstName = null
            }
        }
    }
    return account
}

fun AccountObject.Companion.findAccountsWithAltName(db: SQLiteDatabase): ArrayList<AccountObject> {
    // This is a plain query without the contact joins, so plain unBox is used and the names are
    // never overridden.
    val query = "SELECT * FROM $table WHERE altName IS NOT NULL"
    val items = ArrayList<AccountObject>()
    db.query(query, null).use { cursor ->
        while (cursor.moveToNext()) {
            val acc = unBox(db, cursor)
            items.add(acc)
        }
    }
    return items
}
