/*
 * Decodes a raw notification string into EndpointNotification<EndpointErrorObj> and passes its
 * params to SessionController.notifySessionSuspended. A null decode result is logged with the raw
 * text, and any exception is caught and logged, so invoke never throws.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointErrorObj
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class SessionSuspendedNotificationHandler(private val network: NetworkController, private val controller: SessionController) : (String) -> Unit {
    override fun invoke(value: String) {
        try {
            // The anonymous TypeToken subclass keeps the full generic type at runtime, which
            // erasure would otherwise lose.
            val type = object : TypeToken<EndpointNotification<EndpointErrorObj>>() {}.type
            val notify: EndpointNotification<EndpointErrorObj>? = network.core.json.adapter<EndpointNotification<EndpointErrorObj>>(type).fromJson(value)
            if (notify != null) {
                controller.notifySessionSuspended(notify.params)
            } else
                Logger.log(network.TAG, Exception("cant decode notification struct, $value"), true)
        } catch (e: Exception) {
            Logger.log(network.TAG, e, true)
        }
    }

}
