/*
 * Decodes account-delete notification JSON into typed params for
 * AccountController.notifyAccountDelete. Null decodes, and exceptions from decoding or the
 * handler, are logged under the network controller's TAG, not rethrown.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.AccountDeleteNotify
import nexus.core.util.Logger

class AccountDeleteNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            // The TypeToken subclass keeps the generic Params argument that erasure would
            // otherwise drop.
            val adapter = networkController.core.json.adapter<EndpointNotification<AccountDeleteNotify.Params>>(AccountDeleteNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifyAccountDelete(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
