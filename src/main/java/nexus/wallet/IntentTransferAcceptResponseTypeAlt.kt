/*
 * Gson type token capturing the same ResponseModel<IntentTransferAccept.Response> type as
 * IntentTransferAcceptResponseType.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

internal class IntentTransferAcceptResponseTypeAlt : TypeToken<ResponseModel<IntentTransferAccept.Response>>()
