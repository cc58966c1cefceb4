/*
 * Gson type token that keeps the generic ValidateTransferSend response model type for the
 * callback's decoder.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateTransferSend

internal class ValidateTransferSendCallbackResponseType : TypeToken<ResponseModel<ValidateTransferSend.Response>>()
