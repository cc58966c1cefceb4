/*
 * Turns raw contact push payloads into typed calls on ContactController. There are seven
 * subscription classes, each a function from the raw string. Each one hands the string to notify
 * together with one controller method, and that method's parameter type selects the params class
 * to decode. Decoding goes through the JSON adapters held by the network controller, and any
 * failures are logged under its TAG.
 */
package nexus.contact

import com.squareup.moshi.Types
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.methods.NetworkObject
import nexus.core.util.Logger

/**
 * Decodes a raw contact push and passes its params on. A null decode or an exception is logged
 * and the handler is not called.
 */
private inline fun <reified Params : NetworkObject> notify(network: NetworkController, value: String, handler: (Params) -> Unit) {
    try {
        // Params is reified, so the adapter is built for EndpointNotification of that exact class.
        // Moshi's fromJson returns null when the JSON is the literal null.
        val response = network.core.json.adapter<EndpointNotification<Params>>(
            Types.newParameterizedType(EndpointNotification::class.java, Params::class.java)
        ).fromJson(value)
        // handler runs inside the try, so an exception it throws is logged the same way as a
        // decode failure.
        if (response != null) handler(response.params)
        else Logger.log(network.TAG, Exception("cant decode notification struct, $value"), true)
    } catch (ex: Exception) {
        Logger.log(network.TAG, ex, true)
    }
}

/**
 * Params is inferred from the parameter type of the controller method passed as the handler.
 */
internal class ContactSyncSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactSync)
}

internal class ContactDeleteSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactDelete)
}

internal class ContactDeleteAllSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactDeleteAll)
}

internal class ContactAccountDeletedSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactAccountDeleted)
}

internal class ContactJoinedSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactJoined)
}

internal class ContactPhoneChangedSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactPhoneChanged)
}

internal class ContactPhoneRemovedSubscription(private val network: NetworkController, private val controller: ContactController) : (String) -> Unit {
    override fun invoke(value: String) = notify(network, value, controller::contactRemovedNumber)
}
