/*
 * Decodes settings-sync notification JSON into typed params for
 * AccountController.notifyUserSettings. A null decode result and any exception from decoding or
 * the handler are logged under the network controller's TAG, not rethrown.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.util.Logger

class UserSettingsNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            // Building from the TypeToken keeps the generic SyncSettingsNotify.Params type that
            // erasure would drop.
            val adapter = networkController.core.json.adapter<EndpointNotification<SyncSettingsNotify.Params>>(UserSettingsNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifyUserSettings(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
