/*
 * Gson type token capturing the same RequestModel<IntentTransferAccept.Params> type as
 * IntentTransferAcceptRequestType.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

internal class IntentTransferAcceptRequestTypeAlt : TypeToken<RequestModel<IntentTransferAccept.Params>>()
