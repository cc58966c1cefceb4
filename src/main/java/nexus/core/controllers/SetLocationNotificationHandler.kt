/*
 * Decodes a raw notification string into EndpointNotification<RequireGeoLocationNotify.Params> and
 * hands its params to SessionController.notifySetLocation. Undecodable input is logged together
 * with the raw value, and exceptions are caught and logged, so invoke never throws.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.EndpointNotification
import nexus.core.methods.session.RequireGeoLocationNotify
import nexus.core.util.Logger

class SetLocationNotificationHandler(private val network: NetworkController, private val controller: SessionController) : (String) -> Unit {
    override fun invoke(value: String) {
        try {
            val type = object : TypeToken<EndpointNotification<RequireGeoLocationNotify.Params>>() {}.type
            // Declared var but never reassigned; the null check below covers a decoder returning
            // null.
            var notify: EndpointNotification<RequireGeoLocationNotify.Params>? = network.core.json.adapter<EndpointNotification<RequireGeoLocationNotify.Params>>(type).fromJson(value)
            if (notify != null) {
                controller.notifySetLocation(notify.params)
            } else
                Logger.log(network.TAG, Exception("cant decode notification struct, $value"), true)
        } catch (e: Exception) {
            Logger.log(network.TAG, e, true)
        }
    }
}
