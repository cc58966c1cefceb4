/*
 * Receives a JSON declined-call notification, decodes its DeclinedNotify.Params and forwards them
 * to callDeclineNotify. Failed decodes and thrown exceptions are both logged.
 */
package nexus.call

import nexus.call.helpers.callDeclineNotify
import nexus.call.methods.notifications.DeclinedNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class DeclinedNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = DeclinedNotifyType().type
            // Each invocation builds a fresh token and adapter before decoding.
            controller.core.json.adapter<EndpointNotification<DeclinedNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callDeclineNotify(it.params)
                } else {
                    // The manager is only reached when the decode yields a non-null object.
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            Logger.log(controller.TAG, ex, true)
        }
    }
}
