/*
 * Applies a profile update notification by saving each listed plan in the current language with
 * notification on; an empty list saves nothing.
 */
package nexus.billing

import nexus.billing.methods.notifications.ProfileUpdateNotify
import nexus.core.NCPCore

internal suspend fun BillingController.handleProfileUpdate(params: ProfileUpdateNotify.Params) {
    for (plan in params.plans) {
        this.saveProfilePlan(
            language = NCPCore.currentLanguage,
            plan = plan,
            notify = true
        )
    }
}
