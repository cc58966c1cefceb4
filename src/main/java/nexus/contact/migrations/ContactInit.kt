/*
 * Creates the contact module's four tables when this migration runs; the last two are link tables
 * whose foreign keys point at the contact and contact entity tables.
 */
package nexus.contact.migrations

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.AccountContactEntity
import nexus.contact.models.ContactEntity
import nexus.contact.models.ContactEntityObject
import nexus.contact.models.ContactObject
import nexus.core.db.Migration

class ContactInit: Migration() {
    override var version: String = "contact_init"
    override var createdAt: Long = 1

    override fun migrateDatabase(db: SQLiteDatabase) {
        db.exec(ContactObject.createTable())
        db.exec(ContactEntityObject.createTable())
        db.exec(ContactEntity.createTable())
        db.exec(AccountContactEntity.createTable())
    }
}
