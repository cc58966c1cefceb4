/*
 * TypeToken subclass that preserves the generic profile-update notification type for the JSON
 * adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.ProfileUpdateNotify

internal class ProfileUpdateType : TypeToken<EndpointNotification<ProfileUpdateNotify.Params>?>() {
}
