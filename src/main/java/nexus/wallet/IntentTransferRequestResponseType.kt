package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferRequest

/**
 * Generic Types Reflection from nexus.wallet.methods.intent.transfer.IntentTransferRequest.Response
 *
 * ResponseModel<IntentTransferRequest.Response>
 */
class IntentTransferRequestResponseType: TypeToken<ResponseModel<IntentTransferRequest.Response>>()
