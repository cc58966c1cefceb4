/*
 * Decodes profile notification JSON and passes its params to AccountController.notifySetProfile.
 * Null decodes, and exceptions from decoding or the handler, are logged under the network
 * controller's TAG rather than rethrown.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger

class ProfileNotifySubscriber(
    private val networkController: NetworkController,
    private val accountController: AccountController
) : (String) -> Unit {

    override fun invoke(text: String) {
        try {
            // Unlike the other subscribers, the params type here is PublicProfile itself, not a
            // nested Params class.
            val adapter = networkController.core.json.adapter<EndpointNotification<PublicProfile>>(ProfileNotifyType().type)
            val notify = adapter.fromJson(text)

            if (notify != null) {
                accountController.notifySetProfile(notify.params)
            } else {
                Logger.log(networkController.TAG, Exception("cant decode notification struct, $text"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
