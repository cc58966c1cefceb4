/*
 * Captures the parameterized ResponseModel<IntentTransferSend.Response> type so
 * IntentTransferSendCallback can decode generic responses.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendCallbackResponseType : TypeToken<ResponseModel<IntentTransferSend.Response>>()
