/*
 * TypeToken subclass so the adapter decodes EndpointNotification with
 * TransactionUpdateNotify.Params intact.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointNotification
import nexus.wallet.methods.notify.TransactionUpdateNotify

internal class TransactionUpdateType : TypeToken<EndpointNotification<TransactionUpdateNotify.Params>?>() {
}
