/*
 * Captures EndpointNotification<ProfilePlanUpdateNotify.Params> so the plan-update decoder
 * produces concrete param types.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.notifications.ProfilePlanUpdateNotify
import nexus.core.methods.EndpointNotification

class ProfilePlanUpdateNotifyType :
    TypeToken<EndpointNotification<ProfilePlanUpdateNotify.Params>>()
