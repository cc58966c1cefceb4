/*
 * Looks up the contact tied to an account id through AccountContactEntity, returning null when
 * none is found.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactObject

internal fun findContactBlock(database: SQLiteDatabase, accountId: String): ContactObject? = AccountContactEntity.findContact(database, accountId)
