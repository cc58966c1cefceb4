/*
 * Captures ResponseModel<ValidateTransferRequest.Response> as a full generic Type for Moshi
 * adapter lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateTransferRequest

class ValidateTransferRequestResponseToken: TypeToken<ResponseModel<ValidateTransferRequest.Response>>()
