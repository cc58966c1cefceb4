/*
 * TypeToken subclass preserving the generic transfer-update notification type at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.TransferUpdateNotify

internal class TransferUpdateType : TypeToken<EndpointNotification<TransferUpdateNotify.Params>?>() {
}
