/*
 * Captures RequestModel<ValidateTransferRequest.Params> as a full generic Type for a JSON adapter
 * lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateTransferRequest

class ValidateTransferRequestRequestToken: TypeToken<RequestModel<ValidateTransferRequest.Params>>()
