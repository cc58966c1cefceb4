/*
 * Decodes set-presence notification JSON into typed params for
 * AccountController.notifyUserPresence. A null decode result, or any exception from decoding or
 * the handler, is logged under the network controller's TAG, not rethrown.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.account.SetPresenceNotify
import nexus.core.util.Logger

class PresenceNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            // The TypeToken's type carries the generic Params argument, which erasure would
            // otherwise lose.
            val adapter = networkController.core.json.adapter<EndpointNotification<SetPresenceNotify.Params>>(PresenceNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifyUserPresence(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
