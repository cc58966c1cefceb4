/*
 * Holds the full generic transfer request type for JSON adapter lookup.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.transfer.TransferGet

class TransferRequestType : TypeToken<RequestModel<TransferGet.Params>>()
