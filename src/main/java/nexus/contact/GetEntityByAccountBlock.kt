/*
 * Returns the contact entity linked to the given account id, or null if there is none.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.ContactEntityObject

internal fun getEntityByAccountBlock(database: SQLiteDatabase, accountId: String): ContactEntityObject? = ContactEntityObject.findByAccountId(database, accountId)
