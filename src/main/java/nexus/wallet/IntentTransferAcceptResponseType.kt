/*
 * Gson type token capturing ResponseModel<IntentTransferAccept.Response> for decoding replies into
 * typed results.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

internal class IntentTransferAcceptResponseType : TypeToken<ResponseModel<IntentTransferAccept.Response>>()
