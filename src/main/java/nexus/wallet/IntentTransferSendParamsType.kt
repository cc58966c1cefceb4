/*
 * Subclassing TypeToken keeps the RequestModel<IntentTransferSend.Params> type argument available
 * at runtime through its type property.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendParamsType : TypeToken<RequestModel<IntentTransferSend.Params>>()
