/*
 * Gson TypeToken subclass that keeps the generic intent notification type, params included, at
 * runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.IntentUpdateNotify

internal class IntentUpdateType : TypeToken<EndpointNotification<IntentUpdateNotify.Params>?>() {
}
