/*
 * Runs as a database callback that copies the new has-password flag into the account's stored
 * settings. When no settings row exists, it asks the controller to fetch settings instead.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.kit.Account
import nexus.core.methods.account.SetPasswordNotify
import nexus.core.models.SettingsObject

internal class AccountControllerNotifySetPassword(
    private val account: Account,
    private val params: SetPasswordNotify.Params,
    private val controller: AccountController,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        val settingsObject = SettingsObject.findBy(database, account.accountId)
        if (settingsObject != null) {
            val settingsParams = settingsObject.settingsParams
            // If the params, user or authInfo is null, nothing changes, but the row is still
            // written back.
            settingsParams?.user?.authInfo?.hasPassword = params.auth.hasPassword
            settingsObject.settingsParams = settingsParams
            settingsObject.update(database)
        } else {
            controller.requestGetSettings()
        }
    }
}
