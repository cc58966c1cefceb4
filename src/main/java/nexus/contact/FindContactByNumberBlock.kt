/*
 * Finds a contact by phone number, querying with number.digits rather than the raw string, and
 * returns null when nothing matches.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.ContactObject
import nexus.core.extentions.digits

internal fun findContactByNumberBlock(database: SQLiteDatabase, number: String): ContactObject? = ContactObject.findByEntity(database, number.digits)
