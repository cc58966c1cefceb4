/*
 * Reflected ResponseModel<ValidateTransferAccept.Response> type for building a transfer-accept
 * response adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateTransferAccept

internal class ValidateTransferAcceptResponseType : TypeToken<ResponseModel<ValidateTransferAccept.Response>>()
