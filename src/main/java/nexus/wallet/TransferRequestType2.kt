/*
 * Another token for the same generic transfer request model type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.transfer.TransferGet

class TransferRequestType2 : TypeToken<RequestModel<TransferGet.Params>>()
