/*
 * TypeToken subclass so the adapter sees EndpointNotification with
 * ProfileSourceUpdateNotify.Params, not an erased raw type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.ProfileSourceUpdateNotify

internal class ProfileSourceUpdateType : TypeToken<EndpointNotification<ProfileSourceUpdateNotify.Params>?>() {
}
