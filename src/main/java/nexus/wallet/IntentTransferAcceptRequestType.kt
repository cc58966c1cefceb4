/*
 * Gson type token preserving RequestModel<IntentTransferAccept.Params> through generic erasure.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

internal class IntentTransferAcceptRequestType : TypeToken<RequestModel<IntentTransferAccept.Params>>()
