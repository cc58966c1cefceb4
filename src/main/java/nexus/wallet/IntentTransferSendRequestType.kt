/*
 * Exposes RequestModel<IntentTransferSend.Params> as a runtime parameterized type, the same type
 * that IntentTransferSendParamsType captures.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendRequestType : TypeToken<RequestModel<IntentTransferSend.Params>>()
