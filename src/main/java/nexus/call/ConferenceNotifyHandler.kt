/*
 * Handles a conference notification whose params are a PublicCall rather than a nested Params
 * class. It decodes the JSON and forwards the call to callConferenceNotify.
 */
package nexus.call

import nexus.call.helpers.callConferenceNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger

class ConferenceNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = ConferenceNotifyType().type
            // The adapter's target is EndpointNotification<PublicCall>, matching the Type from
            // ConferenceNotifyType.
            controller.core.json.adapter<EndpointNotification<PublicCall>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callConferenceNotify(it.params)
                } else {
                    // Null from fromJson is reported with the full original string for diagnosis.
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            Logger.log(controller.TAG, ex, true)
        }
    }
}
