/*
 * Handles a raw profile-plan-update notification string. It decodes the string with the
 * notification type token, casts the params and passes them to
 * BillingController.profilePlanUpdated. A null decode result and any thrown exception are logged
 * instead of being thrown to the caller.
 */
package nexus.billing

import nexus.billing.methods.notifications.ProfilePlanUpdateNotify
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger

class ProfilePlanUpdateSubscriber(
    private val controller: NetworkController,
    private val billing: BillingController
) : (String) -> Unit {

    override fun invoke(value: String) {
        try {
            // Params of another type fail the cast and go to the catch below, as do exceptions
            // from profilePlanUpdated.
            controller.core.json.adapter<EndpointNotification<*>>(
                ProfilePlanUpdateNotifyType().type
            ).fromJson(value)?.also {
                (it.params as ProfilePlanUpdateNotify.Params).also(billing::profilePlanUpdated)
            } ?: Logger.log(
                controller.TAG, Exception("cant decode notification struct, $value"), true
            )
        } catch (e: Exception) {
            Logger.log(controller.TAG, e, true)
        }
    }
}
