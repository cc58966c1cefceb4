/*
 * Decodes a raw JSON bye notification into ByeNotify.Params and hands them to the call manager.
 * Any Exception from decoding or from the manager is logged, not rethrown.
 */
package nexus.call

import nexus.call.helpers.callByeNotify
import nexus.call.methods.notifications.ByeNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class ByeNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = ByeNotifyType().type
            // The token's Type keeps the generic params type that erasure would otherwise drop.
            controller.core.json.adapter<EndpointNotification<ByeNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callByeNotify(it.params)
                } else {
                    // A null decode result skips the manager; the raw payload goes into the logged
                    // message.
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            Logger.log(controller.TAG, ex, true)
        }
    }
}
