/*
 * A database task that looks up the stored settings for the account's id and passes them to the
 * completion callback, or passes null when none are found.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.kit.Account
import nexus.core.models.SettingsObject

internal class AccountSettingsCallback(
    private val account: Account,
    private val completion: (SettingsObject?) -> Unit
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        var result: SettingsObject? = null
        val settings = SettingsObject.findBy(
            database, account.accountId
        )
        settings?.run {
            result = this

        }
        result?.run {
            completion(this)
        } ?: completion(null)
    }
}
