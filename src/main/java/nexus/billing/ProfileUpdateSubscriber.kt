/*
 * Handles a raw profile-update notification string in the same way as the plan-update subscriber.
 * It decodes the string, casts the params to ProfileUpdateNotify.Params and passes them to
 * BillingController.profileUpdated.
 */
package nexus.billing

import nexus.billing.methods.notifications.ProfileUpdateNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class ProfileUpdateSubscriber(
    private val controller: NetworkController,
    private val billing: BillingController
) : (String) -> Unit {

    override fun invoke(value: String) {
        try {
            // A null decode result logs the raw payload; exceptions from decoding, the cast or
            // profileUpdated are logged in the catch.
            controller.core.json.adapter<EndpointNotification<*>>(
                ProfileUpdateNotifyType().type
            ).fromJson(value)?.also {
                (it.params as ProfileUpdateNotify.Params).also(billing::profileUpdated)
            } ?: Logger.log(
                controller.TAG, Exception("cant decode notification struct, $value"), true
            )
        } catch (e: Exception) {
            Logger.log(controller.TAG, e, true)
        }
    }
}
