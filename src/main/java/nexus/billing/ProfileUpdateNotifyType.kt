/*
 * Captures EndpointNotification<ProfileUpdateNotify.Params> for decoding profile-update
 * notifications.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.notifications.ProfileUpdateNotify
import nexus.core.methods.EndpointNotification

class ProfileUpdateNotifyType : TypeToken<EndpointNotification<ProfileUpdateNotify.Params>>()
