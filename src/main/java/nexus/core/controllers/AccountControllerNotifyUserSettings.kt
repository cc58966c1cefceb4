/*
 * Runs as a database callback that replaces the account's stored settings with the synced params
 * as a whole. It returns the update result for an existing row or the insert result for a new one.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.kit.Account
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.models.SettingsObject

internal class AccountControllerNotifyUserSettings(
    private val account: Account,
    private val params: SyncSettingsNotify.Params
) : (SQLiteDatabase) -> Number {
    override fun invoke(database: SQLiteDatabase): Number {
        val settingsObject =
            SettingsObject.findBy(database, account.accountId)?.apply {
                settingsParams = params
            }
        // If findBy returned null, a new row with the same params is inserted instead.
        return settingsObject?.update(database)
            ?: SettingsObject(account.accountId, null, null)
                .apply { settingsParams = params }
                .insert(database)
    }
}
