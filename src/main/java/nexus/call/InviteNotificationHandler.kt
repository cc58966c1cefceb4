/*
 * Decodes a raw invite notification into an EndpointNotification carrying a PublicCall and passes
 * that call to the manager's callInviteNotify. As a (String) -> Unit, the handler fits any string
 * callback.
 */
package nexus.call

import nexus.call.helpers.callInviteNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger

internal class InviteNotificationHandler (private val controller: NetworkController,
                                 private val manager: CallManager): (String)-> Unit {
    override fun invoke(value:String) {
        try {
            val typed = InviteNotificationType().type
            val result = controller.core.json.adapter<EndpointNotification<PublicCall>>(typed).fromJson(value)
            if (result != null){
                manager.callInviteNotify(result.params)
            }else{
                // A null decode result is logged with the raw text, the same as a thrown
                // exception, and the manager is not called.
                Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
            }
        }catch (ex: Exception){
            Logger.log(controller.TAG, ex, true)
        }
    }
}
