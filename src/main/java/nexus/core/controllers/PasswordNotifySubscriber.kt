/*
 * Decodes set-password notification JSON into typed params and passes them to
 * AccountController.notifySetPassword. Null decodes, and exceptions from decoding or the handler,
 * are logged under the network controller's TAG instead of propagating.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPasswordNotify
import nexus.core.util.Logger

class PasswordNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            val adapter = networkController.core.json.adapter<EndpointNotification<SetPasswordNotify.Params>>(PasswordNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifySetPassword(notify.params)
            } else {
                // The raw text goes into the logged message so an undecodable payload can be
                // inspected.
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
