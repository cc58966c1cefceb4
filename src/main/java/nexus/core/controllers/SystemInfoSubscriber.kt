/*
 * Decodes a raw system-info notification string into EndpointNotification<SystemInfoNotify.Params>
 * and hands its params to SystemController.notifySystemInfo. A string that decodes to null is
 * logged with its full text. Any exception from decoding or from the handler is caught and logged,
 * so the caller never sees it.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointNotification
import nexus.core.methods.system.SystemInfoNotify
import nexus.core.util.Logger

class SystemInfoSubscriber(
    private val networkController: NetworkController,
    private val systemController: SystemController
): (String) -> Unit {

    override fun invoke(value: String) {
        try {
            SystemInfoNotifyType().type.let { notifyType ->
                networkController.core.json.adapter<EndpointNotification<SystemInfoNotify.Params>>(notifyType).fromJson(value)?.also {
                    systemController.notifySystemInfo(it.params)
                } ?: Logger.log(networkController.TAG, Exception("cant decode notification struct, $value"), true)
            }
        } catch (ex: Exception) {
            Logger.log(networkController.TAG, ex, true)
        }
    }

}
