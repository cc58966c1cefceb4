/*
 * Gson type token that keeps the generic ValidateTransferSend request model type, including its
 * parameters.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateTransferSend

internal class ValidateTransferSendRequestType : TypeToken<RequestModel<ValidateTransferSend.Params>>()
