package nexus.core.controllers

import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.SystemUpdatesNotify

/**
 * Passes on the section of each update whose class equals type; a null type matches nothing.
 */
internal class SubscribeSystemUpdatesFilter(private val type: Class<*>?,
                                           private val callBack: (Any) -> Unit) : (Array<SystemUpdatesNotify.Params>) -> Unit {

    override fun invoke(value: Array<SystemUpdatesNotify.Params>) {
        for (systemUpdates in value) {
            // Exact class equality: subclasses don't match, so at most one callback fires per
            // element, in array order.
            if (systemUpdates.profile != null &&
                type == PublicProfile::class.java)
                callBack(systemUpdates.profile)

            if (systemUpdates.contact != null &&
                type == PublicContact::class.java)
                callBack(systemUpdates.contact)

            if (systemUpdates.call!= null &&
                type == PublicCall::class.java)
                callBack(systemUpdates.call)

            if (systemUpdates.channel != null &&
                type == PublicChannel::class.java)
                callBack(systemUpdates.channel)
        }
    }
}
