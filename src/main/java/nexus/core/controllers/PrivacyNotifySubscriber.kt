/*
 * Decodes set-privacy notification JSON into typed params and hands them to
 * AccountController.notifySetPrivacy. Null decodes and exceptions thrown while decoding or
 * handling are logged under the network controller's TAG instead of propagating.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPrivacyNotify
import nexus.core.util.Logger

class PrivacyNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            val adapter = networkController.core.json.adapter<EndpointNotification<SetPrivacyNotify.Params>>(PrivacyNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifySetPrivacy(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            // The catch also covers exceptions thrown inside notifySetPrivacy, not only decoding
            // failures.
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
