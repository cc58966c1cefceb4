/*
 * A second token for the same generic transfer response model type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transfer.TransferGet

class TransferResponseType2 : TypeToken<ResponseModel<TransferGet.Response>>()
