/*
 * Decodes a JSON media negotiation notification into MediaNegotiateNotify.Params and passes them
 * to callNegotiateNotify. A null decode or any Exception is logged, and invoke returns normally.
 */
package nexus.call

import nexus.call.helpers.callNegotiateNotify
import nexus.call.methods.notifications.MediaNegotiateNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class MediaNegotiateNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = MediaNegotiateNotifyType().type
            // The Type from MediaNegotiateNotifyType tells the adapter the concrete params class
            // inside the envelope.
            controller.core.json.adapter<EndpointNotification<MediaNegotiateNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callNegotiateNotify(it.params)
                } else {
                    // Without this branch, a null decode would be silently ignored.
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            Logger.log(controller.TAG, ex, true)
        }
    }
}
