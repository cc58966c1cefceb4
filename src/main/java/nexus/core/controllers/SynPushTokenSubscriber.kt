/*
 * Handles a raw push-token sync notification by decoding it as an EndpointNotification with empty
 * params and passing those params to SystemController.synPushToken. Decode failures and exceptions
 * from the handler are logged and never propagate.
 */
package nexus.core.controllers

import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class SynPushTokenSubscriber(
    private val networkController: NetworkController,
    private val systemController: SystemController
): (String) -> Unit {

    override fun invoke(value: String) {
        try {
            SynPushTokenType().type.let { notifyType ->
                networkController.core.json.adapter<EndpointNotification<EmptyObject>>(notifyType).fromJson(value)?.also {
                    systemController.synPushToken(it.params)
                } ?: Logger.log(networkController.TAG, Exception("cant decode notification struct, $value"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
