/*
 * Captures RequestModel<ValidateTransferAccept.Params> as a full generic Type for a JSON adapter
 * lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateTransferAccept

class ValidateTransferAcceptRequestToken: TypeToken<RequestModel<ValidateTransferAccept.Params>>()
