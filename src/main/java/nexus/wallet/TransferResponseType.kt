/*
 * Holds the full generic transfer response type so JSON adapters can decode it.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transfer.TransferGet

class TransferResponseType : TypeToken<ResponseModel<TransferGet.Response>>()
