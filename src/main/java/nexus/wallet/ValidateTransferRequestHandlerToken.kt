/*
 * Gson type token that keeps the full generic ValidateTransferRequest response model type for JSON
 * decoding at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateTransferRequest

internal class ValidateTransferRequestHandlerToken : TypeToken<ResponseModel<ValidateTransferRequest.Response>>()
