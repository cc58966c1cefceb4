/*
 * TypeToken subclass keeping the generic source-update notification type available at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.SourceUpdateNotify

internal class SourceUpdateType : TypeToken<EndpointNotification<SourceUpdateNotify.Params>?>() {
}
