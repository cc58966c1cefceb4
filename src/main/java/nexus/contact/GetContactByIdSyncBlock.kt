/*
 * Synchronous contact-id lookup through findBy that returns the contact directly, or null.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.ContactObject

internal fun getContactByIdSyncBlock(database: SQLiteDatabase, contactId: String): ContactObject? = ContactObject.findBy(database, contactId)
