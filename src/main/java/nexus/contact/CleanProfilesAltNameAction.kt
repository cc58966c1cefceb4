/*
 * Database action that clears altName on each account returned by findAccountsWithAltName. It
 * writes each row back and publishes it on the account change event, and no matches means no
 * updates or events.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.contact.extensions.findAccountsWithAltName
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.models.AccountObject

internal object CleanProfilesAltNameAction : (SQLiteDatabase) -> Unit {
  override fun invoke(database: SQLiteDatabase) {
    val accounts = AccountObject.findAccountsWithAltName(database)
    accounts.forEach { account ->
      account.altName = null
      account.update(database)
      NCPCore.instance.account.accountChangeEvent.accept(account)
    }
  }
}
