/*
 * Exposes ResponseModel<IntentTransferSend.Response> as a full generic type, which
 * IntentTransferSendResponseHandler passes to its JSON adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendHandlerResponseType : TypeToken<ResponseModel<IntentTransferSend.Response>>()
