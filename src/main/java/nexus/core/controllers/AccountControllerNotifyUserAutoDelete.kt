/*
 * Runs as a database callback that sets the account's auto-delete value in its stored settings. It
 * creates the settings row when none exists and returns the result of the insert or the update.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.kit.Account
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.models.SettingsObject

internal class AccountControllerNotifyUserAutoDelete(
    private val account: Account,
    private val params: AutoDeleteNotify.Params
) : (SQLiteDatabase) -> Any {
    override fun invoke(database: SQLiteDatabase): Any {
        // Set only when findBy finds no row, and later used to choose insert over update.
        var isNewObject = false
        val settingsObject =
            SettingsObject.findBy(database, account.accountId)
                ?: SettingsObject(account.accountId, null, null).apply { isNewObject = true }

        // There are three cases. Existing params with a user only get autoDelete replaced.
        // Existing params without a user get a new AccountSettings holding only autoDelete. With
        // no params, a new Params is built whose only non-null argument is that user.
        val settingsParams = settingsObject.settingsParams?.apply {
            user?.let {
                it.autoDelete = params.autoDelete
            } ?: run {
                user = SyncSettingsNotify.AccountSettings(
                    autoDelete = params.autoDelete
                )
            }
        } ?: SyncSettingsNotify.Params(
            null,
            null,
            null,
            SyncSettingsNotify.AccountSettings(
                autoDelete = params.autoDelete
            ),
            null
        )

        settingsObject.settingsParams = settingsParams

        return if (isNewObject) {
            settingsObject.insert(database)
        } else {
            settingsObject.update(database)
        }
    }
}
