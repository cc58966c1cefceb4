/*
 * Registers the wallet's initial schema as a migration that creates the profile, profile source,
 * description and transaction tables.
 */
package nexus.wallet.migrations

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.db.Migration
import nexus.wallet.models.DescriptionObject
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject

class WalletMigration: Migration() {

	override var createdAt = 4L
	override var version  = "wallet_init"

	/**
	 * Runs the CREATE statement that each model's createTable returns, in the order listed.
	 */
	override fun migrateDatabase(db: SQLiteDatabase) {
		db.exec(ProfileObject.createTable())
		db.exec(ProfileSourceObject.createTable())
		db.exec(DescriptionObject.createTable())
		db.exec(TransactionObject.createTable())
	}

}
