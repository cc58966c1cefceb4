/*
 * Decodes a JSON candidate update notification into CandidateUpdateNotify.Params and passes them
 * to callCandidateNotify. The handler is a (String) -> Unit, so it can serve as a plain string
 * callback.
 */
package nexus.call

import nexus.call.helpers.callCandidateNotify
import nexus.call.methods.notifications.CandidateUpdateNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class CandidateUpdateNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = CandidateUpdateNotifyType().type
            // Decoding relies on the full parameterized Type from CandidateUpdateNotifyType.
            controller.core.json.adapter<EndpointNotification<CandidateUpdateNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callCandidateNotify(it.params)
                } else {
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            // Catching here means a bad payload or a failing manager call never escapes invoke.
            Logger.log(controller.TAG, ex, true)
        }
    }
}
