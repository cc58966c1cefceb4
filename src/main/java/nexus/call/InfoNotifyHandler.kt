/*
 * Decodes a JSON info notification and sends its InfoNotify.Params to callInfoNotify. Decoding or
 * dispatch errors are logged with the controller's TAG.
 */
package nexus.call

import nexus.call.helpers.callInfoNotify
import nexus.call.methods.notifications.InfoNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class InfoNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = InfoNotifyType().type
            // Only the params field of the decoded envelope reaches the manager.
            controller.core.json.adapter<EndpointNotification<InfoNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callInfoNotify(it.params)
                } else {
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            // Exceptions stop here, so the caller sees a normal return.
            Logger.log(controller.TAG, ex, true)
        }
    }
}
