/*
 * Decodes a JSON update notification and forwards its UpdateNotify.Params to callEndpointNotify.
 * The handler name and the manager method name differ.
 */
package nexus.call

import nexus.call.helpers.callEndpointNotify
import nexus.call.methods.notifications.UpdateNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class UpdateNotifyHandler(
    private val controller: NetworkController,
    private val manager: CallManager,
): (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val typed = UpdateNotifyType().type
            // The params must decode as UpdateNotify.Params, as set by UpdateNotifyType.
            controller.core.json.adapter<EndpointNotification<UpdateNotify.Params>>(typed).fromJson(value).let {
                if (it != null) {
                    manager.callEndpointNotify(it.params)
                } else {
                    Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
                }
            }
        } catch (ex: Exception) {
            // Both decode errors and manager failures are logged and not rethrown.
            Logger.log(controller.TAG, ex, true)
        }
    }
}
