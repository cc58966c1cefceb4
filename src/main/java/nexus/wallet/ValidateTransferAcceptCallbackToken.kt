/*
 * Captures ResponseModel<ValidateTransferAccept.Response> as a full generic Type for Moshi adapter
 * lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.validate.ValidateTransferAccept

class ValidateTransferAcceptCallbackToken: TypeToken<ResponseModel<ValidateTransferAccept.Response>>()
