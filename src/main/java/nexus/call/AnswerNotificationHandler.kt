/*
 * Decodes a raw answer notification into an EndpointNotification with AnswerNotify params and
 * passes those params to the call manager's callAnswerNotify. As a (String) -> Unit, the handler
 * fits any string callback.
 */
package nexus.call

import nexus.call.helpers.callAnswerNotify
import nexus.call.methods.notifications.AnswerNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

internal class AnswerNotificationHandler (private val controller: NetworkController,
                                 private val manager: CallManager):(String) -> Unit {
    override fun invoke(value:String) {
        try {
            val typed = AnswerNotificationType().type
            val result = controller.core.json.adapter<EndpointNotification<AnswerNotify.Params>>(typed).fromJson(value)
            if (result != null){
                manager.callAnswerNotify(result.params)
            }else{
                // A null decode result or any thrown exception is logged with the raw text, and
                // the notification is dropped without reaching the manager.
                Logger.log(controller.TAG, Exception("cant decode notification struct, $value"), true)
            }
        }catch (ex: Exception){
            Logger.log(controller.TAG, ex, true)
        }
    }
}
