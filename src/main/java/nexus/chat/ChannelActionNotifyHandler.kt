/*
 * Decodes a JSON notification string into an EndpointNotification carrying ChannelActionNotify
 * params and passes the params to the channel controller's channelAction. A null decode result and
 * any thrown exception are logged with the network controller's tag and are not rethrown.
 */
package nexus.chat

import nexus.chat.methods.chat.ChannelActionNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class ChannelActionNotifyHandler(private val networkController: NetworkController, private val channelController: ChannelController): (String) -> Unit {

    override fun invoke(value: String) {
        try {
            // The token subclass carries the full nested generic type, so the adapter decodes the
            // params as ChannelActionNotify.Params and not as a raw structure.
            val typed = ChannelActionNotifyToken().type
            val jsonAdapter = networkController.core.json.adapter<EndpointNotification<ChannelActionNotify.Params>>(typed)
            val notify = jsonAdapter.fromJson(value)
            if (notify != null) {
                channelController.channelAction(notify.params)
            }else{
                Logger.log(networkController.TAG,Exception("cant decode notification struct, $value"),true)
            }
        }catch (ex:Exception){
            Logger.log(networkController.TAG,ex,true)
        }
    }

}
