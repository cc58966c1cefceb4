/*
 * Turns auto-delete notification JSON into typed params and forwards them to
 * AccountController.notifyUserAutoDelete. A null decode result and any exception from decoding or
 * the handler are logged under the network controller's TAG rather than rethrown.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.util.Logger

class AutoDeleteNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            // A new adapter is built on every call from the TypeToken, preserving the generic
            // Params type.
            val adapter = networkController.core.json.adapter<EndpointNotification<AutoDeleteNotify.Params>>(AutoDeleteNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifyUserAutoDelete(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
