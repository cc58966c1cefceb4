/*
 * Captures the full generic type RequestModel<IntentTransferReject.Params> so it can be read back
 * at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferReject

class RejectParamsType: TypeToken<RequestModel<IntentTransferReject.Params>>() {
}
