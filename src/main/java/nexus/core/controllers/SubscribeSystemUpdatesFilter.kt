/*
 * Filters batches of system update params down to one kind of public object and forwards each
 * present one to a callback. The class passed in selects which field is read: profile, contact,
 * call or channel. A null or unmatched class forwards nothing.
 */
package nexus.core.controllers

import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.SystemUpdatesNotify

internal class SubscribeSystemUpdatesFilter(private val type: Class<*>?,
                                           private val callBack: (Any) -> Unit) : (Array<SystemUpdatesNotify.Params>) -> Unit {

    override fun invoke(value: Array<SystemUpdatesNotify.Params>) {
        // Example: with PublicContact and three items, two of which have a contact, the callback
        // runs twice.
        for (systemUpdates in value) {
            if (type == PublicProfile::class.java)
                systemUpdates.profile?.let(callBack)

            if (type == PublicContact::class.java)
                systemUpdates.contact?.let(callBack)

            if (type == PublicCall::class.java)
                systemUpdates.call?.let(callBack)

            if (type == PublicChannel::class.java)
                systemUpdates.channel?.let(callBack)
        }
    }
}
