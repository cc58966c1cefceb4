/*
 * Captures the full generic type RequestModel<IntentTransferRequest.Params> so it can be read back
 * at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferRequest

class RequestParamsType: TypeToken<RequestModel<IntentTransferRequest.Params>>() {
}
