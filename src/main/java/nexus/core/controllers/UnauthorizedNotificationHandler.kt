/*
 * Decodes a raw notification string into EndpointNotification<EndpointErrorObj> and passes its
 * params to SessionController.notifyUnauthorized, which may close the socket and log the account
 * out. Decode failures and null results are only logged, so invoke never throws.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointErrorObj
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class UnauthorizedNotificationHandler(private val network: NetworkController, private val controller: SessionController) : (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val type = object : TypeToken<EndpointNotification<EndpointErrorObj>>() {}.type
            val notify: EndpointNotification<EndpointErrorObj>? = network.core.json.adapter<EndpointNotification<EndpointErrorObj>>(type).fromJson(value)
            if (notify != null)
                // Any exception thrown inside notifyUnauthorized is also caught and logged by the
                // catch below.
                controller.notifyUnauthorized(notify.params)
            else
                Logger.log(network.TAG, Exception("cant decode notification struct, $value"), true)
        } catch (e: Exception) {
            Logger.log(network.TAG, e, true)
        }
    }

}
